/*
 * A text box for up to 4096 characters of any text, showing the shared OK and back commands,
 * sending them to the given listener, and keeping its ID3Frame and starting text.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EntryTextBox extends TextBox {
    public ID3Frame owner;
    private String initialText;

    public EntryTextBox(ID3Frame owner, String title, String text, CommandListener listener) {
        super(title, text, 4096, TextField.ANY);

        this.owner = owner;
        this.initialText = text;

        addCommand(Entagger.okCommand);
        addCommand(Entagger.backCommand);
        setCommandListener(listener);
    }
}
