/**
 * Plain holder for a member's descriptor, name and owner, all three set by the constructor.
 */
public final class MemberReference {
   TypeName descriptor;
   String name = "";
   TypeName owner = null;

   public MemberReference(TypeName descriptor, String name, TypeName owner) {
      this.descriptor = descriptor;
      this.name = name;
      this.owner = owner;
   }
}
