/*
 * Keeps a plain-text trace of numbered start-up steps in a static buffer and can show it on a form
 * with commands. step maps a number from 0 to 16 to a fixed label and appends it with a newline;
 * any other number appends nothing. showMenu puts the whole trace into a new form, adds five
 * commands and makes it the current screen, with a MenuCommandListener handling the choices.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

public final class Progress {
    
    /**
     * Appended to by step; showMenu shows its contents as one text block.
     */
    public static StringBuffer log = new StringBuffer();
    public Progress() {
        
    }

    public static void step(int step){
        switch (step) {
            case 0:
                log.append("start").append("\n");
                break;
            case 1:
                log.append("Load Main").append("\n");
                break;
            case 2:
                log.append("Load BE").append("\n");
                break;
            case 3:
                log.append("OK").append("\n");
                break;
            case 4:
                log.append("Load menu").append("\n");
                break;
            case 5:
                log.append("Load fileList").append("\n");
                break;
            case 6:
                log.append("Load rms").append("\n");
                break;
            case 7:
                log.append("List file").append("\n");
                break;
            case 8:
                log.append("Over Main").append("\n");
                break;
            case 9:
                log.append("Null rms").append("\n");
                break;
            case 10:
                log.append("Load moren").append("\n");
                break;
            case 11:
                log.append("Read BErms").append("\n");
                break;
            case 12:
                log.append("Read MTrms").append("\n");
                break;
            case 13:
                log.append("Read shuqian").append("\n");
                break;
            case 14:
                log.append("Over shuqian").append("\n");
                break;
            case 15:
                log.append("Over rms").append("\n");
                break;
            case 16:
                log.append("Save rms").append("\n");
                break;
            
        }
        
    }

        /**
         * Four commands use type OK with priorities 0 to 3 and the last uses EXIT with priority 4;
         * one MenuCommandListener handles all of them.
         */
        public static void showMenu(){
                Form form=new Form(null);
                form.addCommand(new Command("\u5f3a\u5236\u4fee\u590d",Command.OK,0));
                form.addCommand(new Command("\u5f3a\u5236\u8fdb\u5165",Command.OK,1));
                form.addCommand(new Command("\u6e05\u9664RMS",Command.OK,2));
                form.addCommand(new Command("\u9000\u51fa",Command.OK,3));
                form.addCommand(new Command("\u8fd4\u56de",Command.EXIT,4));
                form.setCommandListener(new MenuCommandListener());
                // The log is copied as a snapshot, so steps recorded after this call do not show
                // on the form.
                form.append(log.toString());
                MainMidlet.display.setCurrent(form);
        }

}
