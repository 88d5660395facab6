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
                // Priority 0 resets the settings to defaults, persists them, then shows help.
                AppConfig.resetSettings();
                AppConfig.saveSettings();
                MenuCanvas.showHelp();
                return;

            case 1:
                MenuCanvas.showingMenu = true;
                MainMidlet.display.setCurrent(MainMidlet.canvas);
                return;
                
            case 2:
            	// Priority 2 exits only when the settings store closes successfully. Otherwise it
            	// stays open.
            	if(AppConfig.settingsStore.close()) {
                    MainMidlet.instance.notifyDestroyed();
            		return;
            	}
            	break;
            case 3:
                MainMidlet.instance.notifyDestroyed();
                return;
                
            case 4:
                MainMidlet.display.setCurrent(StartScreen.instance);
                return;
        }
    }
}
