import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

/**
 * The built MIDlet jar started in MicroEmulator's headless mode, on the stubs' file system over a
 * temporary folder: a user's keys and commands, and what the screen shows.
 */
public final class Phone {
    /**
     * Key codes as the device's buttons report them. key() fails if no button has the code.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, BACK = -11;

    /** The folder that holds the phone's roots, one for the whole run. */
    public static final File ROOT;

    static {
        try {
            // The static block runs once per class loader, so every Phone and every test class of
            // the run share this folder.
            ROOT = Files.createTempDirectory("phone").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The property is set here so it is in place before any emulator is started.
        System.setProperty("entagger.root", ROOT.getPath());
    }

    public final MIDlet midlet;
    private final DisplayAccess display;

    private Phone() {
        // Each Phone starts another emulator in this JVM, given the file system implementation,
        // the device description, then the built jar.
        Headless.main(new String[] { "--impl", "emulator.PhoneFileSystem",
            "-d", "org/microemu/device/default/entagger-device.xml", "target/entagger.jar" });
        midlet = ((Common) MIDletBridge.getMicroEmulator()).getLauncher().getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet and waits for its first screen. */
    public static Phone start() {
        Phone phone = new Phone();
        phone.waitFor("Tag Editing");
        return phone;
    }

    public Displayable current() {
        return display.getCurrent();
    }

    /** The text of the current screen: its title, then each item's label and text, a line each. */
    public String screen() {
        Displayable d = current();
        // String.valueOf turns a missing title into "null" instead of throwing.
        StringBuffer text = new StringBuffer(String.valueOf(d.getTitle()));
        if (d instanceof Alert)
            text.append('\n').append(((Alert) d).getString());
        if (d instanceof TextBox)
            text.append('\n').append(((TextBox) d).getString());
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++)
                text.append('\n').append(itemText(form.get(i)));
        }
        // The browser is matched by class name and read by reflection: its header, then each name.
        // The selected name is marked "> " and the others "  ", which are the prefixes select()
        // and hasLine() look for.
        if (d.getClass().getName().equals("FileBrowser")) {
            text.append('\n').append(field(d, "headerText"));
            Vector names = (Vector) field(d, "displayNames");
            for (int i = 0; i < names.size(); i++)
                text.append('\n').append(i == ((Integer) field(d, "selectedIndex")).intValue() ? "> " : "  ")
                    .append(names.elementAt(i));
        }
        return text.toString();
    }

    private static String itemText(Item item) {
        String value = null;
        if (item instanceof StringItem)
            value = ((StringItem) item).getText();
        else if (item instanceof TextField)
            value = ((TextField) item).getString();
        else if (item instanceof ChoiceGroup)
            value = ((ChoiceGroup) item).getString(((ChoiceGroup) item).getSelectedIndex());
        // A label is trimmed and followed by ": ". An item of any other kind shows "null" as its
        // value.
        return (item.getLabel() == null ? "" : item.getLabel().trim() + ": ") + value;
    }

    /** Waits until the screen shows the text, and returns it. */
    public String waitFor(String expected) {
        // Polls every 50 ms for up to 15 seconds, and the last screen read goes into the failure.
        long end = System.currentTimeMillis() + 15000;
        String text = "";
        while (System.currentTimeMillis() < end) {
            try {
                text = screen();
                if (text.indexOf(expected) != -1)
                    return text;
            } catch (RuntimeException e) {
                // the screen is being built
            }
            sleep(50);
        }
        throw new AssertionError("Expected \"" + expected + "\" on the screen, it shows:\n" + text);
    }

    /** Presses the key through the device's input method, as the emulator's window does. */
    public void key(int keyCode) {
        Vector buttons = DeviceFactory.getDevice().getButtons();
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (int i = 0; i < buttons.size(); i++) {
            J2SEButton button = (J2SEButton) buttons.elementAt(i);
            if (button.getKeyCode() == keyCode) {
                // With '\0', the button types no character.
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                // Gives the MIDlet time to handle the key before the next step.
                sleep(150);
                return;
            }
        }
        throw new AssertionError("No key " + keyCode);
    }

    /** The current screen's commands, as its menu lists them. */
    private Vector commandList() {
        Vector commands = ((DisplayableUI) field(current(), "ui")).getCommandsUI();
        Vector list = new Vector();
        for (int i = 0; i < commands.size(); i++)
            list.addElement(((CommandUI) commands.elementAt(i)).getCommand());
        return list;
    }

    /** The labels of the current screen's commands. */
    public String commands() {
        Vector commands = commandList();
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < commands.size(); i++)
            labels.append('[').append(((Command) commands.elementAt(i)).getLabel()).append(']');
        return labels.toString();
    }

    /** Types the text into the current text box, or into the form's text field with that label. */
    public void type(String fieldLabel, String text) {
        // Without a label, waits up to ten seconds for a text box to appear. With a label, the
        // form's field is used.
        for (int i = 0; i < 200 && fieldLabel == null && !(current() instanceof TextBox); i++)
            sleep(50);
        if (current() instanceof TextBox)
            ((TextBox) current()).setString(text);
        else
            ((TextField) item(fieldLabel)).setString(text);
    }

    /** Selects an entry of the form's choice group, as a user's selection tells the form. */
    public void choose(String choiceLabel, String entry) {
        ChoiceGroup choice = (ChoiceGroup) item(choiceLabel);
        for (int i = 0; i < choice.size(); i++)
            if (choice.getString(i).equals(entry))
                choice.setSelectedIndex(i, true);
        ((ItemStateListener) field(current(), "itemStateListener")).itemStateChanged(choice);
    }

    /** Chooses a command of the current screen by its label. */
    public void command(String label) {
        // Waits up to ten seconds for the command. If it never shows, find() fails naming the
        // label.
        for (int i = 0; i < 200 && commands().indexOf("[" + label + "]") == -1; i++)
            sleep(50);
        Displayable d = current();
        // The command goes through the display access, as the menu would send it.
        display.commandAction(find(commandList(), label), d);
    }

    /** Moves the focus down the form to the item whose label starts with the text. */
    public void focus(String label) {
        Item item = item(label);
        // At most 30 presses of Down, with the focus flag read from the item.
        for (int i = 0; i < 30 && !((Boolean) field(item, "focus")).booleanValue(); i++)
            key(DOWN);
        if (!((Boolean) field(item, "focus")).booleanValue())
            throw new AssertionError("No focus on " + label + " in:\n" + screen());
    }

    /** Fire on the item (Edit tag), the new text in its text box, then OK. */
    public void edit(String itemLabel, String text) {
        focus(itemLabel);
        key(FIRE);
        type(null, text);
        command("OK");
    }

    public Item item(String label) {
        // The sleep in the update part also runs after continue, giving up to 200 tries 50 ms
        // apart. The first label that starts with the text wins.
        for (int tries = 0; tries < 200; tries++, sleep(50)) {
            if (!(current() instanceof Form))
                continue;
            Form form = (Form) current();
            for (int i = 0; i < form.size(); i++)
                if (form.get(i).getLabel() != null && form.get(i).getLabel().startsWith(label))
                    return form.get(i);
        }
        throw new AssertionError("No item " + label + " on:\n" + screen());
    }

    /** Moves down the file browser to the entry. */
    public void select(String entry) {
        // Waits up to 15 seconds for the entry, then presses Down at most 50 times. It does not
        // fail if the entry is never selected.
        for (int i = 0; i < 300 && !hasLine("  " + entry) && !hasLine("> " + entry); i++)
            sleep(50);
        for (int i = 0; i < 50 && !hasLine("> " + entry); i++)
            key(DOWN);
    }

    /** Whether a line of the screen is the text. */
    public boolean hasLine(String text) {
        // Newlines on both sides make only a whole line match, the first and last lines included.
        return ("\n" + screen() + "\n").indexOf("\n" + text + "\n") != -1;
    }

    /** Moves down the file browser to the entry and opens it with Fire. */
    public void open(String entry) {
        select(entry);
        key(FIRE);
    }

    /** Opens a file through the browser: Open, then each folder of the path, then the file. */
    public void openFile(String path) {
        command("Open");
        // "e:/open/song.mp3" gives "e:", "open" and "song.mp3", each opened in turn.
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++)
            open(parts[i]);
    }

    private static Command find(Vector commands, String label) {
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(label))
                return (Command) commands.elementAt(i);
        throw new AssertionError("No command " + label);
    }

    static Object field(Object o, String name) {
        // Walks up the superclasses, since a field may be declared in a parent class.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a file on the phone, under ROOT, and returns it. */
    public static File write(String path, byte[] bytes) throws IOException {
        File file = new File(ROOT, path);
        // Missing folders on the path are made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    // ID3 tags as a tagger on a PC writes them

    /** A 4-byte synchsafe integer. */
    public static byte[] synchsafe(int n) {
        // Seven bits per byte, top bit clear. For example, 300 = 2 × 128 + 44 gives 0, 0, 2, 0x2C.
        // Only the low 28 bits are kept.
        return new byte[] { (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) };
    }

    /** A frame: v2.3 sizes are plain integers, v2.4 sizes synchsafe. */
    public static byte[] frame(int version, String id, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first four bytes of the ID are written, and a shorter ID throws.
        out.write(id.getBytes(), 0, 4);
        // v2.3 takes a big-endian 32-bit size.
        byte[] size = version == 4 ? synchsafe(body.length)
            : new byte[] { (byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length };
        out.write(size, 0, 4);
        // Two flag bytes, both zero.
        out.write(0);
        out.write(0);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** A text frame in ISO-8859-1. */
    public static byte[] text(int version, String id, String value) {
        // Encoding byte 0 means ISO-8859-1 in ID3v2.
        return frame(version, id, concat(new byte[] { 0 }, latin1(value)));
    }

    /** A tag of the version holding the frames, with padding. */
    public static byte[] tag(int version, int padding, byte[][] frames) {
        byte[] body = concat(frames);
        // Header: "ID3", version, revision 0, flags 0, then the synchsafe size of frames and
        // padding, leaving the 10 header bytes out.
        return concat(new byte[][] { "ID3".getBytes(), new byte[] { (byte) version, 0, 0 },
            synchsafe(body.length + padding), body, new byte[padding] });
    }

    /** A 128-byte ID3v1.1 tag. */
    public static byte[] id3v1(String title, String artist, String album, String year, String comment, int track, int genre) {
        // Title, artist and album take 30 bytes each from offsets 3, 33 and 63, the year 4 bytes
        // from 93, and the comment starts at 97. Byte 125 stays zero and 126 holds the track,
        // which makes this v1.1. A comment must therefore stay within 28 characters, and each
        // field within its room, because the copy takes the whole string.
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
        String[] fields = { title, artist, album, year, comment };
        int[] offsets = { 3, 33, 63, 93, 97 };
        for (int i = 0; i < fields.length; i++)
            System.arraycopy(latin1(fields[i]), 0, tag, offsets[i], fields[i].length());
        tag[126] = (byte) track;
        tag[127] = (byte) genre;
        return tag;
    }

    /** Audio bytes: a few KB that no tag holds. */
    public static byte[] audio() {
        // Because 7 is odd, i * 7 + 1 repeats only every 256 bytes, so a copy shifted by fewer
        // bytes compares unequal.
        byte[] audio = new byte[4096];
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) (i * 7 + 1);
        return audio;
    }

    public static byte[] latin1(String s) {
        try {
            // ISO-8859-1 is a charset every JVM has. The catch covers
            // UnsupportedEncodingException, a subclass of IOException.
            return s.getBytes("ISO-8859-1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] concat(byte[] a, byte[] b) {
        return concat(new byte[][] { a, b });
    }

    public static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++)
            out.write(parts[i], 0, parts[i].length);
        return out.toByteArray();
    }
}
