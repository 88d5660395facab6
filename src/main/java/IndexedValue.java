/**
 * Int constant subtype adding no state of its own.
 */
public final class IndexedValue extends IntConstant {
	IndexedValue(int value) {
		super(value);
	}
}
