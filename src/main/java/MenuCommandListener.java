import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class MenuCommandListener implements CommandListener {

    public final void commandAction(Command command, Displayable displayable) {
        // The command's priority, not its identity, selects the action.
        switch (command.getPriority()) {
            default:
                break;
            case 0:
                // Priority 0 resets the settings to defaults, persists them, then shows the splash screen.
                // When the canvas failed before its menu and panels existed, clearing the store
                // gives the defaults on the next build instead.
                if (FileManagerCanvas.menu == null || FileManagerCanvas.rightPanel == null) {
                    AppConfig.settingsStore.delete();
                    FileManagerCanvas.showSplash();
                    return;
                }
                AppConfig.resetSettings();
                AppConfig.saveSettings();
                FileManagerCanvas.showSplash();
                return;

            case 1:
                FileManagerCanvas.fullRepaint = true;
                MainMidlet.display.setCurrent(MainMidlet.canvas);
                return;
                
            case 2:
            	// Priority 2 exits only when the settings store is deleted successfully. Otherwise it
            	// stays open.
            	if(AppConfig.settingsStore.delete()) {
                    MainMidlet.instance.notifyDestroyed();
            		return;
            	}
            	break;
            case 3:
                MainMidlet.instance.notifyDestroyed();
                return;
                
            case 4:
                MainMidlet.display.setCurrent(MenuCanvas.instance);
                return;
        }
    }
}
