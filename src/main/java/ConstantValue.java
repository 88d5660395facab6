/**
 * A class literal as an annotation element value (tag 'c'), held by its type descriptor.
 */
final class ConstantValue {
	private final String descriptor;

	/**
	 * The descriptor is kept as given, e.g. Ljava/lang/String; for String.class.
	 */
	ConstantValue(String descriptor) {
		this.descriptor = descriptor;
	}

	final String getDescriptor() {
		return descriptor;
	}
}
