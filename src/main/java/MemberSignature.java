/**
 * Splits a member reference written as owner/name(params)return into four strings, and separately
 * offers a static table that maps key codes to small indices.
 */
public class MemberSignature {
	String returnType;
	String paramTypes;
	String name;
	String owner;

	public MemberSignature() {}

	/**
	 * Translates a raw key code into a small index, or -1 when the code is not listed. The values
	 * 48..57 map in order to 0..9, so '0' gives 0 and '9' gives 9.
	 */
	public static int mapKeyCode(int keyCode) {
	switch (keyCode) {
		case 48: return 0;
		case 49: return 1;
		case 50: return 2;
		case 51: return 3;
		case 52: return 4;
		case 53: return 5;
		case 54: return 6;
		case 55: return 7;
		case 56: return 8;
		case 57: return 9;
		// Several codes share an index: 1 and -1 give 10, 6 and -2 give 11, -7 and -22 give 18.
		case 35: return 15;
		case 1: return 10;
		case 2: return 12;
		case -1: return 10;
		case 5: return 13;
		case -2: return 11;
		case 6: return 11;
		case -3: return 12;
		case -4: return 13;
		case -5: return 19;
		case 8: return 19;
		case -6: return 17;
		case -7: return 18;
		case -8: return 20;
		case 42: return 14;
		case -10: return 16;
		case -22: return 18;
		case -21: return 17;
		}

		return -1;
	}

	public MemberSignature(String text) {
		this.returnType = "";
		this.paramTypes = "";
		this.name = "";
		this.owner = "";
		// Splits at the last ')', then the last '(' and last '/' before it;
		// "java/lang/Object/equals(Ljava/lang/Object;)Z" gives owner java/lang/Object, name
		// equals, params Ljava/lang/Object; and return Z. Text lacking any of the three characters
		// makes substring throw.
		int parensEnd = text.lastIndexOf(')');
		this.returnType = text.substring(parensEnd + 1);

		String q = text.substring(0, parensEnd);
		int parensStart = q.lastIndexOf('(');
		this.paramTypes = q.substring(parensStart + 1);

		String m = q.substring(0, parensStart);
		int slash = m.lastIndexOf('/');
		this.name = m.substring(slash + 1);
		this.owner = m.substring(0, slash);
	}

	public String getReturnType() {
		return this.returnType;
	}

	public String getParamTypes() {
		return this.paramTypes;
	}

	public String getName() {
		return this.name;
	}

	public String getOwner() {
		return this.owner;
	}
}
