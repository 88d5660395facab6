public final class DoubleType extends SimpleType {	
	/**
	 * Adds nothing to SimpleType; it marks the Double verification type.
	 */
	DoubleType(final int data) {
		// Passes data to SimpleType unchanged; this class has no fields of its own.
		super(data);
	}
}
