/**
 * Integer verification type; adds no state of its own.
 */
public final class IntegerType extends SimpleType {
	/**
	 * The value goes unchanged to SimpleType.
	 */
	IntegerType(int value) {
		super(value);
	}
}
