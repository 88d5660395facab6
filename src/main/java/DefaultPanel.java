/**
 * Wrapper type that carries an integer value through IntConstant.
 */
public final class DefaultPanel extends IntConstant {
  DefaultPanel(int value) {
    super(value);
  }
}
