/**
 * A method reference as the assembler parses it: owner, return type, name and parameter types.
 */
public final class MethodRef {
	ExceptionTypeName owner;
	ExceptionTypeName returnType;
	String name;
	ExceptionTypeName[] paramTypes;

	public MethodRef(ExceptionTypeName owner, ExceptionTypeName returnType, String name,
			ExceptionTypeName[] paramTypes) {
		this.owner = owner;
		this.returnType = returnType;
		this.name = name;
		this.paramTypes = paramTypes;
	}
}
