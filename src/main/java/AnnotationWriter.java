/**
 * Encodes annotation element values into a byte buffer, storing names, strings and constants as
 * constant-pool indices, and later emits whole chains of writers as attribute bodies. Each value
 * call increments count, and addAnnotation and addArray return child writers that append to the
 * same buffer and remember where their own two-byte count placeholder sits. Writers are linked
 * through next. writeTo and writeParameterAnnotations walk a chain and call patchCount on each
 * writer so its placeholder holds the final count. They then copy the buffers from the last writer
 * in the chain back to the first, so all values must be written before the chain is emitted.
 */
final class AnnotationWriter {
	private final ConstantPool pool;
	/**
	 * Number of values written through this writer; patchCount stores it into the placeholder.
	 */
	private int count;
	/**
	 * When true, each value is preceded by the u2 index of its element name; child annotations are
	 * named, array children are not.
	 */
	private final boolean named;
	private final ByteWriter out;
	/**
	 * Buffer holding this writer's count placeholder; null means there is none and patchCount does
	 * nothing.
	 */
	private final ByteWriter code;
	/**
	 * Position in code's buffer of the two-byte count, taken as out.len - 2 right after the
	 * placeholder is written.
	 */
	private final int lengthOffset;
	/**
	 * Link to the following writer of a chain, walked by computeSize, writeTo and
	 * writeParameterAnnotations.
	 */
	AnnotationWriter next;
	/**
	 * Temporary back link, set while walking the chain so the buffers can be copied from the last
	 * writer to the first.
	 */
	private AnnotationWriter reversed;

	AnnotationWriter(ConstantPool pool, boolean named, ByteWriter out,
			ByteWriter code, int arrayLengthOffset) {
		this.pool = pool;
		this.named = named;
		this.out = out;
		this.code = code;
		this.lengthOffset = arrayLengthOffset;
	}

	/**
	 * Wrappers and primitive arrays pick their tag directly. An array writes '[' with its length,
	 * then each element as its own tagged constant, so a short[] of two elements produces three
	 * triples. Any other type falls through to the pool's generic constant.
	 */
	public final void writeValue(String name, Object value) {
		this.count += 1;
		if (this.named) {
			this.out.writeShort(this.pool.addUtf8(name));
		}
		if ((value instanceof String)) {
			this.out.writeTriple('s', this.pool.addUtf8((String) value));
		} else if ((value instanceof Byte)) {
			this.out.writeTriple('B',
					this.pool.addConstant(((Byte) value).byteValue()).index);
		} else if ((value instanceof Boolean)) {
			// Booleans are stored as the int constant 1 or 0.
			int i = ((Boolean) value).booleanValue() ? 1 : 0;
			this.out.writeTriple('Z', this.pool.addConstant(i).index);
		} else if ((value instanceof Character)) {
			this.out.writeTriple('C',
					this.pool.addConstant(((Character) value).charValue()).index);
		} else if ((value instanceof Short)) {
			this.out.writeTriple('S',
					this.pool.addConstant(((Short) value).shortValue()).index);
		} else if ((value instanceof ConstantValue)) {
			ConstantValue cv = (ConstantValue) value;
			// Class values are written as their descriptor string, not as a class entry.
			this.out.writeTriple('c', this.pool.addUtf8(cv.getDescriptor()));
		} else if ((value instanceof byte[])) {
			byte[] arr = (byte[]) value;
			this.out.writeTriple('[', arr.length);
			for (int i = 0; i < arr.length; i++) {
				this.out.writeTriple('B', this.pool.addConstant(arr[i]).index);
			}
		} else if ((value instanceof boolean[])) {
			boolean[] arr = (boolean[]) value;
			this.out.writeTriple('[', arr.length);
			for (int i = 0; i < arr.length; i++) {
				this.out.writeTriple('Z', this.pool.addConstant(arr[i] ? 1 : 0).index);
			}
		} else if ((value instanceof short[])) {
			short[] arr = (short[]) value;
			this.out.writeTriple('[', arr.length);
			for (int i = 0; i < arr.length; i++) {
				this.out.writeTriple('S', this.pool.addConstant(arr[i]).index);
			}
		} else if ((value instanceof char[])) {
			char[] arr = (char[]) value;
			this.out.writeTriple('[', arr.length);
			for (int i = 0; i < arr.length; i++) {
				this.out.writeTriple('C', this.pool.addConstant(arr[i]).index);
			}
		} else if ((value instanceof int[])) {
			int[] arr = (int[]) value;
			this.out.writeTriple('[', arr.length);
			for (int i = 0; i < arr.length; i++) {
				this.out.writeTriple('I', this.pool.addConstant(arr[i]).index);
			}
		} else if ((value instanceof long[])) {
			long[] arr = (long[]) value;
			this.out.writeTriple('[', arr.length);
			for (int i = 0; i < arr.length; i++) {
				this.out.writeTriple('J', this.pool.addConstant(arr[i]).index);
			}
		} else if ((value instanceof float[])) {
			float[] arr = (float[]) value;
			this.out.writeTriple('[', arr.length);
			for (int i = 0; i < arr.length; i++) {
				this.out.writeTriple('F', this.pool.addConstant(arr[i]).index);
			}
		} else if ((value instanceof double[])) {
			double[] arr = (double[]) value;
			this.out.writeTriple('[', arr.length);
			for (int i = 0; i < arr.length; i++) {
				this.out.writeTriple('D', this.pool.addConstant(arr[i]).index);
			}
		} else {
			// The pool entry's tag indexes the lookup string to choose the element tag: tag 3
			// gives 'I', tag 5 gives 'J', tag 1 gives 's'.
			ValueRef valueRef = this.pool.addConstant(value);
			this.out.writeTriple(".s.IFJDCS".charAt(valueRef.tag), valueRef.index);
		}
	}

	public final void writeEnum(String name, String desc, String value) {
		this.count += 1;
		if (this.named) {
			this.out.writeShort(this.pool.addUtf8(name));
		}
		this.out.writeTriple('e', this.pool.addUtf8(desc)).writeShort(
				this.pool.addUtf8(value));
	}

	public final AnnotationWriter addAnnotation(String name, String desc) {
		this.count += 1;
		if (this.named) {
			this.out.writeShort(this.pool.addUtf8(name));
		}
		// The trailing zero is the nested annotation's element count placeholder; it sits at
		// out.len - 2 and is filled by the child's patchCount.
		this.out.writeTriple('@', this.pool.addUtf8(desc)).writeShort(0);
		return new AnnotationWriter(this.pool, true, this.out, this.out,
				this.out.len - 2);
	}

	public final AnnotationWriter addArray(String name) {
		this.count += 1;
		if (this.named) {
			this.out.writeShort(this.pool.addUtf8(name));
		}
		// The zero in this triple is the array length placeholder; its last two bytes, at out.len
		// - 2, are overwritten later by the child's patchCount.
		this.out.writeTriple('[', 0);
		return new AnnotationWriter(this.pool, false, this.out, this.out,
				this.out.len - 2);
	}

	public final void patchCount() {
		if (this.code != null) {
			byte[] data = this.code.buf;

			// Big-endian, high byte first: a count of 300 stores 1 then 44.
			data[this.lengthOffset] = (byte) (this.count >>> 8);
			data[(this.lengthOffset + 1)] = (byte) this.count;
		}
	}

	/**
	 * Sum of the buffer lengths along the chain, without the two-byte annotation count that the
	 * caller adds.
	 */
	final int computeSize() {
		AnnotationWriter writer = this;
		int i = 0;
		while (writer != null) {
			i += writer.out.len;
			writer = writer.next;
		}
		return i;
	}

	final void writeTo(ByteWriter out) {
		AnnotationWriter writer = this;
		int annotationCount = 0;
		// Starts at 2 for the count written before the buffers; two writers of 10 and 6 bytes give
		// a size of 18 and a count of 2.
		int annotationsSize = 2;
		AnnotationWriter lastAnnotation = null;
		while (writer != null) {
			annotationCount++;
			annotationsSize += writer.out.len;
			// Patching must happen before the copy below, since each buffer is written out as it
			// stands.
			writer.patchCount();

			writer.reversed = lastAnnotation;
			lastAnnotation = writer;
			writer = writer.next;
		}

		out.writeInt(annotationsSize);
		out.writeShort(annotationCount);

		writer = lastAnnotation;
		while (writer != null) {
			out.writeBytes(writer.out.buf, 0, writer.out.len);
			writer = writer.reversed;
		}
	}

	static void writeParameterAnnotations(AnnotationWriter[] annotationWriters,
			int sizeOfParameterIndex, ByteWriter out) {
		// One byte for the parameter count plus a two-byte annotation count per parameter; with 4
		// writers and sizeOfParameterIndex 1 that is 1 + 2*3 = 7 before the annotation bytes.
		int sizeOfParameterAnnotations = 1 + 2
				* (annotationWriters.length - sizeOfParameterIndex);
		// Entries before sizeOfParameterIndex are skipped entirely, and a null entry adds no
		// bytes.
		for (int i = sizeOfParameterIndex; i < annotationWriters.length; i++) {
			sizeOfParameterAnnotations += (annotationWriters[i] == null ? 0
					: annotationWriters[i].computeSize());
		}
		out.writeInt(sizeOfParameterAnnotations).writeByte(
				annotationWriters.length - sizeOfParameterIndex);
		for (int i = sizeOfParameterIndex; i < annotationWriters.length; i++) {
			AnnotationWriter writer = annotationWriters[i];
			AnnotationWriter lastAnnotation = null;
			int annotationCount = 0;
			while (writer != null) {
				annotationCount++;
				writer.patchCount();
				writer.reversed = lastAnnotation;
				lastAnnotation = writer;
				writer = writer.next;
			}
			// A null entry writes a count of 0 and no annotation bytes.
			out.writeShort(annotationCount);
			writer = lastAnnotation;
			while (writer != null) {
				out.writeBytes(writer.out.buf, 0,
						writer.out.len);
				writer = writer.reversed;
			}
		}
	}
}
