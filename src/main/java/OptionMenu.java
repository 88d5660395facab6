/*
 * Popup menu tied to a PagedListScreen: selecting item i sends the owner's i-th command to its
 * listener, so items and commands must be in the same order. Visibility changes and closing are
 * reported to the owner through PagedListScreen's static helpers. Item colors come from colorTable
 * entries 10 to 12.
 */
import javax.microedition.lcdui.Graphics;

final class OptionMenu extends PopupMenu {

   private final PagedListScreen owner;

   public OptionMenu(final PagedListScreen owner, final MenuItem[] items) {
      super(AppConfig.screenWidth, AppConfig.screenHeight);
      this.owner = owner;
      this.items = items;
   }

   protected final void onStateChanged(final boolean visible) {

      // Passes the popup's visibility to the owner as its main-view flag.
      PagedListScreen.setShowMain(owner, visible);
   }

   protected final void onItemSelected(final int index) {

      PagedListScreen.getCommandListener(owner).commandAction(PagedListScreen.getCommands(owner)[index], owner);
      owner.repaint();
   }

   protected final void paintBackground(Graphics graphics, int x, int y, int width, int height) {
      DrawUtils.drawBackground(graphics, 0, y - 1, width, y + height - 1);
   }

   protected final void onClose() {
      PagedListScreen.clearSubMenu(owner, false);
   }

   public final void paintItem(Graphics graphics, int width, int height) {
      setColors(AppConfig.colorTable[11], AppConfig.colorTable[12],
              AppConfig.colorTable[10]);
      paint(graphics, 1, height);
   }
}
