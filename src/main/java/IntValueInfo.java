public final class IntValueInfo extends IntConstant {	
	/**
	 * Adds nothing to IntConstant; it keeps the int in a distinct type.
	 */
	IntValueInfo(final int data) {
		super(data);
	}
}
