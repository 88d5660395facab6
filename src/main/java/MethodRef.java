/**
 * A method reference as the assembler parses it: owner, return type, name and parameter types.
 */
public final class MethodRef {
	TypeName owner;
	TypeName returnType;
	String name;
	/**
	 * The array is kept as passed, so later changes by the caller show through.
	 */
	TypeName[] paramTypes;

	public MethodRef(TypeName owner, TypeName returnType, String name,
			TypeName[] paramTypes) {
		this.owner = owner;
		this.returnType = returnType;
		this.name = name;
		this.paramTypes = paramTypes;
	}
}
