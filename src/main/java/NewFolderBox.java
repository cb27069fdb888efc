import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * This box is shown to user when he wants to create a new folder
 *
 */
public final class NewFolderBox extends TextBox {

    /** signs that are not allowed in the folder name */
    private static final char[] invalidChars = {
        '|', '\\', '?', '*', '<', '\"', ':', '>', '/'
    };

    /** command associated with "OK" - norm behaviour */
    public static Command okCommand = new Command("OK", Command.OK, 1);

    /** command associated with "Cancel" - return to the parent box */
    public static Command cancelCommand = new Command("Cancel", Command.BACK, 2);

    /**
     * The only constructor of the class - it creates empty "create folder" box
     *
     * @param fb the associated file browser
     */
    public NewFolderBox(CommandListener fb) {
        // Input is limited to 32 characters of any kind.
        super("New folder", "", 32, TextField.ANY);
        addCommand(NewFolderBox.okCommand);
        addCommand(NewFolderBox.cancelCommand);
        // FileBrowser matches okCommand and cancelCommand by identity, so these static instances
        // must be the ones added.
        this.setCommandListener(fb);
    }

    /**
     * Replaces the illegal symbols in the folder name by '-'
     *
     * @param name the folder/file name to sanitize (if its null, method throws
     * the NPE)
     */
    public static String sanitizeName(String name) {
        // Each invalid character becomes '-'. "a/b:" becomes "a-b-", then "a-b".
        char[] charSeq = name.toCharArray();
        for (int i = 0; i < charSeq.length; ++i) {
            for (int j = 0; j < NewFolderBox.invalidChars.length; ++j) {
                if (charSeq[i] == NewFolderBox.invalidChars[j]) {
                    charSeq[i] = '-';
                }
            }
        }
        /* a trailing '-' is dropped */
        if (charSeq[charSeq.length - 1] == '-') {
            return new String(charSeq, 0, charSeq.length - 1);
        } else {
            return new String(charSeq);
        }
    }
}
