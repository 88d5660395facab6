/*
 * Form that sends its text to a web translation page and shows the result. The user picks source
 * and target languages, and the translate link starts a thread that builds a query URL, downloads
 * the page, decodes it with its declared charset and cuts the translation out of a marked div. The
 * result goes into resultItem's label, and the apply link copies that label back into the text
 * field. Other code can preset the text and input constraints through the two setters.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TranslateForm extends Form implements Runnable,
                ItemCommandListener {


        private Command translateCommand;

        private Command applyCommand;

        /**
         * Package-visible text input holding at most 10000 characters.
         */
        TextField inputField;

        private ChoiceGroup sourceLang;

        /**
         * Its three choices are mapped to langCodes in reverse order, which run computes as 3
         * minus the index.
         */
        private ChoiceGroup targetLang;

        private Item applyItem;

        /**
         * Its label, not its text, carries the translation, starting as three dashes.
         */
        private Item resultItem;

        private Item translateItem;

        /**
         * Codes sent in the query; the source popup indexes it directly, so its first choice sends
         * auto.
         */
        private String langCodes[] = { "auto", "en", "ru", "zh-CN" };

        public TranslateForm(String title, String text) {
                super(title);
                inputField = new TextField(null, null, 10000,
                                TextField.ANY);
                sourceLang = new ChoiceGroup(AppConfig.helpStrings[229], ChoiceGroup.POPUP,
                                new String[] { AppConfig.helpStrings[231],
                                                AppConfig.helpStrings[234],
                                                AppConfig.helpStrings[233],
                                                AppConfig.helpStrings[232] }, null);

                targetLang = new ChoiceGroup(AppConfig.helpStrings[230], ChoiceGroup.POPUP,
                                new String[] { AppConfig.helpStrings[232],
                                                AppConfig.helpStrings[233],
                                                AppConfig.helpStrings[234] }, null);

                resultItem = new StringItem("---", null,
                                StringItem.HYPERLINK);
                translateItem = new StringItem(null, AppConfig.helpStrings[235],
                                StringItem.HYPERLINK);
                applyItem = new StringItem(null, AppConfig.helpStrings[183],
                                StringItem.HYPERLINK);
                applyCommand = new Command(AppConfig.helpStrings[183], Command.OK, 2);
                applyItem.setDefaultCommand(applyCommand);
                translateCommand = new Command(AppConfig.helpStrings[235], Command.OK, 2);
                translateItem.setDefaultCommand(translateCommand);
                applyItem.setItemCommandListener(this);
                translateItem.setItemCommandListener(this);
                append(inputField);
                append(sourceLang);
                append(targetLang);
                append(resultItem);
                append("\n");
                append(translateItem);
                append(applyItem);
        }

        /**
         * Handles both links: apply copies the current result label into the text field, translate
         * starts a worker only when the field is not empty.
         */
        public final void commandAction(Command command, Item item) {
                if (command == applyCommand) {
                        inputField.setString(resultItem.getLabel());
                } else if (command == translateCommand) {
                        if (inputField.size() != 0)
                                (new Thread(this)).start();
                }
        }

        /**
         * Runs off the UI thread because the download blocks; a status label shows first, and the
         * fallback label stays unless both div markers are found.
         */
        public final void run() {
                resultItem.setLabel("\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430..");
                String url="http://translate.google.com.hk/m?hl=zh-CN&sl="+
                                      langCodes[sourceLang.getSelectedIndex()]
                                              + "&tl="
                                              + langCodes[3 - targetLang
                                                              .getSelectedIndex()]
                                              + "&ie=UTF-8&prev=_m&q="
                                              + urlEncode(inputField.getString());
                String page = fetchPage(url);
                String label = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c";
                // fetchPage returns error text instead of throwing, and such text lacks the
                // marker, leaving the fallback label.
                int i = page.indexOf("<div dir=\"ltr\" class=\"t0\">");
                if (i != -1) {
                        int j = page.indexOf("</div>", i);
                        if (j != -1)
                                label = page.substring(i + 26, j);
                }
                resultItem.setLabel(label);
                System.gc();
        }

        /**
         * Percent-encodes every UTF-8 byte, letters and digits included, after turning newlines
         * into spaces: a becomes %61 and é becomes %C3%A9; without UTF-8 support the raw text is
         * returned.
         */
        private static String urlEncode(String text) {
                byte bytes[];
                try {
                        bytes = text.replace('\n', ' ').getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                        return text;
                }
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < bytes.length; i++) {
                        buffer.append('%');
                        // Masking with 0xf0 before the shift keeps negative bytes from sign
                        // extending: byte 0xC3 gives 12, the digit C.
                        buffer.append("0123456789ABCDEF".charAt(
                                        (bytes[i] & 0xf0) >> 4));
                        buffer.append("0123456789ABCDEF"
                                        .charAt(bytes[i] & 0xf));
                }

                return buffer.toString();
        }

        // Downloads the page and decodes it with the charset it declares
        private String fetchPage(String url) {
                // Any failure, including connection and read errors, is returned as the
                // exception's text instead of being thrown.
                try {
                        HttpConnection httpconnection = (HttpConnection) Connector
                                        .open(url);
                        DataInputStream datainputstream = httpconnection.openDataInputStream();
                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                        int i;
                        // Reads one byte at a time until the stream ends.
                        while((i=datainputstream.read())!=-1)
                                bytearrayoutputstream.write(i);
                        byte[] data = bytearrayoutputstream.toByteArray();
                        bytearrayoutputstream.close();
                        datainputstream.close();
                        httpconnection.close();
                        // The charset is whatever lies between the first "charset=" and the next
                        // double quote, past an opening quote right after the equals sign. An
                        // unquoted declaration would run to some later quote.
                        byte[] marker=("charset=").getBytes();
                        int k = indexOfBytes(data, marker, 0);
                        // Without a charset declaration the bytes are decoded with the platform
                        // default encoding.
                        if (k == -1)
                                return new String(data);
                        // Incrementing k moves every later k + marker.length one byte past the
                        // quote; for charset="utf-8" the name read is utf-8.
                        if (data[k + marker.length] == '"')
                                k++;
                        int l = indexOfBytes(data, "\"".getBytes(), k + marker.length);
                        if (l == -1)
                                return new String(data);
                        byte[] charsetBytes = new byte[l - (k + marker.length)];
                        System.arraycopy(data, k + marker.length, charsetBytes, 0,
                                        charsetBytes.length);

                        try {
                                return new String(data, new String(charsetBytes));
                        } catch (UnsupportedEncodingException unsupportedencodingexception) {
                                return AppConfig.helpStrings[236] + ":"
                                                + new String(charsetBytes);
                        }
                } catch (Exception exception) {
                        return exception.toString();
                }
        }

        /**
         * Naive byte search from start; returns the first match index, or -1, always -1 when the
         * needle is longer than the haystack.
         */
        private static int indexOfBytes(byte[] haystack, byte[] needle, int start) {
                int j = needle.length;
                int k = haystack.length;
                if (k < j)
                        return -1;
                if (k >= j) {
                        // Stopping at k - j keeps l + offset inside haystack, and a start past
                        // that bound finds nothing; an empty needle matches at start.
                        for (int l = start; l <= k - j; l++) {
                                boolean flag = true;
                                for (int offset = 0; offset < j; offset++)
                                        if (haystack[l + offset] != needle[offset]) {
                                                flag = false;
                                                break;
                                        }

                                if (flag)
                                        return l;
                        }

                }
                return -1;
        }

        /**
         * Replaces the text to translate; the next translate request sends this text.
         */
        public final void setInputText(String s) {
                inputField.setString(s);
        }

        /**
         * Sets TextField constraint flags on the input.
         */
        public final void setInputConstraints(int i) {
                inputField.setConstraints(i);
        }


}
