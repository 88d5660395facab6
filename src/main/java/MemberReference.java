public final class MemberReference {
   ExceptionTypeName descriptor;
   String name = "";
   ExceptionTypeName owner = null;

   /**
    * Stores the three values as given, replacing the field defaults.
    */
   public MemberReference(ExceptionTypeName descriptor, String name, ExceptionTypeName owner) {
      this.descriptor = descriptor;
      this.name = name;
      this.owner = owner;
   }
}
