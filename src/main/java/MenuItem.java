// A pull-down menu item
//
public final class MenuItem {
   public String name;
   /**
    * Set by the constructor used: true for a submenu, false for a leaf with an index.
    */
   public boolean hasChildren;
   public MenuItem[] children;
   public int index;
   public boolean selected = false;

   public MenuItem(final String name, final int index) {
      this.name = name;
      this.index = index;
      hasChildren = false;
   }

   public MenuItem(final String name, final MenuItem[] children) {
      this.name = name;
      this.children = children;
      hasChildren = true;
   }

   /**
    * Leaves exactly one child selected. A leaf or an index past the end changes nothing, while a
    * negative index clears every child.
    */
   public final void select(final int selectedIndex) {

      if ((children == null) ||
              (selectedIndex > (children.length - 1))) {
         return;
      }

      for (int i = 0; i < children.length; ++i) {
         children[i].selected = (selectedIndex == i);
      }
   }
}
