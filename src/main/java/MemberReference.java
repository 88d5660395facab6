public final class MemberReference {
   ExceptionTypeName first;
   String name = "";
   ExceptionTypeName second = null;

   /**
    * Stores the three values as given, replacing the field defaults.
    */
   public MemberReference(ExceptionTypeName first, String name, ExceptionTypeName second) {
      this.first = first;
      this.name = name;
      this.second = second;
   }
}
