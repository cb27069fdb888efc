/*
 * Runs the tag editor's user interface. startApp builds the shared forms and alerts once, the Open
 * command hands control to a FileBrowser, and consumeFilePath/consumeFilePack parse the chosen
 * files into Id3Editor objects. populateTagForm then lists the current file's frames as TagItems.
 * The two commandAction methods route every command: item commands open an EntryTextBox or delete
 * a frame, while okCommand dispatches on the screen that raised it to add, edit, strip or save.
 * The files array and fileIndex pick the file every handler works on, and tagForm is rebuilt after
 * each change.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Entagger extends MIDlet implements CommandListener, ItemCommandListener {
    /**
     * startApp runs again when a paused MIDlet resumes; this flag keeps the forms from getting
     * their items and commands a second time.
     */
    private boolean started = false;
    private Display display = Display.getDisplay(this);
    
    private Alert fileErrorAlert = new Alert(LocalizedMessages.getMessage("File_parsing_error"), null, null, AlertType.ERROR);
    private Alert waitAlert = new Alert(LocalizedMessages.getMessage("Please_wait..."), null, null, AlertType.INFO);
    private Alert tagErrorAlert = new Alert(LocalizedMessages.getMessage("Tag_creating_error"), LocalizedMessages.getMessage("Fields_cannot_be_empty"), null, AlertType.ERROR);
    
    /**
     * Non-interactive, indefinite and continuously running, as Alert.setIndicator requires;
     * otherwise setIndicator throws IllegalArgumentException, which startApp catches.
     */
    private Gauge progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
    
    private StringItem aboutItem = new StringItem(
            "Entagger Mobile" + this.getAppProperty("MIDlet-Version") + "\n", 
            LocalizedMessages.getMessage("This_is_a_program_designed_to_edit_ID3_tags_in_MP3_files._It_is_intended_to_work_on_all_JSR_75_") +
            LocalizedMessages.getMessage("capable_Sony_Ericsson_phones,_it_also_runs_well_on_Nokia_phones_with_the_similar_capabilties.") + "\n" + 
            LocalizedMessages.getMessage("Other_phones_were_not_tested") + "\n" + 
            LocalizedMessages.getMessage("Program_is_developed_by_Jordan_Example") + "\n" + 
            LocalizedMessages.getMessage("Thanks_to_Sony_Ericsson_Club_(seclub.org)_for_participating_in_beta-testing!"));
    private Form tagForm = new Form(LocalizedMessages.getMessage("Tag_Editing"));
    /**
     * Shared by both remove commands. Its item 0 is either removeId3v1Item or removeId3v2Item, and
     * the OK handler reads it to decide which tag to strip.
     */
    private Form removeAllForm = new Form(LocalizedMessages.getMessage("Remove_all_tags"));
    private Form saveForm = new Form(LocalizedMessages.getMessage("Save_changes"));
    private Form aboutForm = new Form(LocalizedMessages.getMessage("About"));
    
    private StringItem removeId3v1Item;
    private StringItem removeId3v2Item;
    
    private Command exitCommand = new Command(LocalizedMessages.getMessage("Exit"), Command.EXIT, 6);
    private Command aboutCommand = new Command(LocalizedMessages.getMessage("About"), Command.SCREEN, 5);
    private Command openCommand = new Command(LocalizedMessages.getMessage("Open"), LocalizedMessages.getMessage("Open_file"), Command.SCREEN, 3);
    private Command removeId3v2Command = new Command(LocalizedMessages.getMessage("Remove_ID3v2"), Command.SCREEN, 4);
    private Command removeId3v1Command = new Command(LocalizedMessages.getMessage("Remove_ID3v1"), Command.SCREEN, 5);
    private Command reloadCommand = new Command(LocalizedMessages.getMessage("Reload_file"), Command.SCREEN, 6);
    private Command addTagCommand = new Command(LocalizedMessages.getMessage("Add_tag"), Command.SCREEN, 2);
    private Command saveAllCommand = new Command(LocalizedMessages.getMessage("Save_all"), Command.SCREEN, 1);
    /**
     * Item commands attached to each TagItem; edit is the default command and is given only to
     * editable items.
     */
    private Command editCommand = new Command(LocalizedMessages.getMessage("Edit_tag"), Command.ITEM, 1);
    private Command deleteCommand = new Command(LocalizedMessages.getMessage("Delete_tag"), Command.ITEM, 2);

    /**
     * Shared instances: commandAction identifies them by reference on every screen this listener
     * serves, including AddTagForm.
     */
    public static Command okCommand = new Command(LocalizedMessages.getMessage("OK"), Command.OK, 0);
    public static Command backCommand = new Command(LocalizedMessages.getMessage("Back"), Command.BACK, 1);
    
    public static final String[] SUP_EXTS = new String[] { "mp3" };
    /**
     * Parallel to SUP_EXTS: ICONS[i] is the icon for extension i, and it stays null if loading the
     * image fails.
     */
    public static final Image[] ICONS = new Image[SUP_EXTS.length];
    /**
     * Text frame IDs shown with an edit command, listed on the tag form in this order.
     */
    public static final String[] EDITABLE_TEXT_TAGS = new String[] {
        "TRCK",
        "TIT2",
        "TALB",
        "TDRL",
        "TPE1",
        "TPE2",
        "TPE4",
        "TCON",
        "TSSE",
        "TXXX",
        "TCOP"
    };
    /**
     * Text frame IDs shown with a delete command but no edit command.
     */
    public static final String[] UNEDITABLE_TEXT_TAGS = new String[] {
        "TDTG"
    };
    
    /**
     * Null until some file parses. fileIndex is only ever set to 0, by consumeFilePath, so the
     * first parsed file is the one being edited.
     */
    private Id3Editor[] files;
    private int fileIndex;
    
    public void startApp() {
        if (started)
            return;
        
        started = true;
        
        // Load mp3 icon
        try {
            ICONS[0] = Image.createImage("/res/mp3.png");    
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Initialize forms
        aboutForm.append(aboutItem);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        
        tagErrorAlert.setTimeout(3000);
        
        // Never times out, so the wait alert stays up until the code sets another screen.
        waitAlert.setTimeout(Alert.FOREVER);
        try {
            waitAlert.setIndicator(progressGauge);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        waitAlert.removeCommand(Alert.DISMISS_COMMAND);
        
        tagForm.addCommand(aboutCommand);
        tagForm.addCommand(exitCommand);
        tagForm.addCommand(openCommand);
        tagForm.setCommandListener(this);
        
        // Created once so the identity checks in commandAction can tell which prompt removeAllForm
        // holds.
        removeId3v1Item = new StringItem(null, LocalizedMessages.getMessage("Are_you_sure_you_want_to_remove_ID3v1_tag_from_the_file?"));
        removeId3v1Item.setLayout(Item.LAYOUT_CENTER);
        removeId3v2Item = new StringItem(null, LocalizedMessages.getMessage("Are_you_sure_you_want_to_remove_ID3v2_tag_from_the_file?"));
        removeId3v2Item.setLayout(Item.LAYOUT_CENTER);
        removeAllForm.addCommand(okCommand);
        removeAllForm.addCommand(backCommand);
        removeAllForm.setCommandListener(this);
        
        StringItem saveItem = new StringItem(null, LocalizedMessages.getMessage("Are_you_sure_you_want_to_write_current_tag_to_file?"));
        saveItem.setLayout(Item.LAYOUT_CENTER);
        saveForm.append(saveItem);
        saveForm.addCommand(okCommand);
        saveForm.addCommand(backCommand);
        saveForm.setCommandListener(this);
        
        display.setCurrent(tagForm);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
    
    /**
     * Requires files to be set. Clears tagForm and refills it from the current tag; addCommand
     * ignores a command that is already present, so repeated calls add no duplicate menu entries.
     */
    private void populateTagForm() {
        tagForm.deleteAll();
        tagForm.append(new StringItem(files[fileIndex].getFileName(), null, Item.PLAIN));
        
        ID3v2Tag currentTag = files[fileIndex].getTag();

        // The non-short-circuit |= runs all five append calls, so every group is listed even after
        // an earlier call returned true.
        boolean canBeSaved = false;
        canBeSaved |= appendTextTags(EDITABLE_TEXT_TAGS, currentTag, true);
        canBeSaved |= appendTextTags(UNEDITABLE_TEXT_TAGS, currentTag, false);
        canBeSaved |= appendFrames(currentTag.getUserTextFrames());
        canBeSaved |= appendFrames(currentTag.getCommentFrames());
        canBeSaved |= appendFrames(currentTag.getLyricsFrames());
        
        // Save all is offered only when at least one item was listed; otherwise a notice takes its
        // place.
        if (canBeSaved) {
            tagForm.addCommand(saveAllCommand);
        } else {
            tagForm.append(new StringItem(null, LocalizedMessages.getMessage("This_file_contains_no_editable_tags")));
            tagForm.removeCommand(saveAllCommand);
        }
        
        if (files[fileIndex].hasId3v1()) tagForm.addCommand(removeId3v1Command);
        else tagForm.removeCommand(removeId3v1Command);
        
        if (files[fileIndex].hasId3v2()) tagForm.addCommand(removeId3v2Command);
        else tagForm.removeCommand(removeId3v2Command);
        
        tagForm.addCommand(addTagCommand);
        tagForm.addCommand(reloadCommand);
        
        display.setCurrent(tagForm);
    }
    
    /**
     * Lists each named text frame that exists and has non-empty text, and returns whether any was
     * added. Each label ends in a newline that the edit handler strips to recover the description.
     */
    private boolean appendTextTags(String[] tags, ID3v2Tag current, boolean editable) {
        boolean canBeSaved = false;
        for (int i = 0; i < tags.length; i++) {
            Frame f;
            
            if ((f = current.getTextFrame(tags[i])) != null && !f.getText().equals("")) {
                Item item = new TagItem(f.asFrame(), f.getDescriptionOrDefault() + "\n", f.getText(), Item.PLAIN);
                
                if (editable) item.setDefaultCommand(editCommand);
                
                item.addCommand(deleteCommand);
                item.setItemCommandListener(this);
                tagForm.append(item);    
                canBeSaved = true;
            }
        }
        
        return canBeSaved;
    }
    
    /**
     * Unlike appendTextTags, adds every frame, even one with empty text, and always makes it
     * editable.
     */
    private boolean appendFrames(Enumeration frames) {
        boolean canBeSaved = false;
        while (frames.hasMoreElements()) {
            Frame frame = (Frame)frames.nextElement();
            Item item = new TagItem(frame.asFrame(), frame.getDescriptionOrDefault() + "\n", frame.getText(), Item.PLAIN);
            item.setDefaultCommand(editCommand);
            item.addCommand(deleteCommand);
            item.setItemCommandListener(this);
            tagForm.append(item);
            
            canBeSaved = true;
        }
        
        return canBeSaved;
    }
    
    /**
     * Parses each path in turn; a file that fails shows an error alert and is skipped, and the
     * loop carries on with the rest.
     */
    public void consumeFilePack(final String[] paths) {
        boolean exceptionCaught = false;
        Vector files = new Vector();
        for (int i = 0; i < paths.length; i++) {
            try {
                waitAlert.setString(LocalizedMessages.getMessage("Reading_tags_in_current_file"));
                display.setCurrent(waitAlert, tagForm);
                files.addElement(new Id3Editor(paths[i]));
            } catch (IOException e) {
                fileErrorAlert.setString("IOException: " + e.getMessage());
                fileErrorAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(fileErrorAlert, tagForm);
                e.printStackTrace();
                exceptionCaught = true;
            } catch (FrameParseException e) {
                fileErrorAlert.setString("FrameParseException: " + e.getMessage());
                fileErrorAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(fileErrorAlert, tagForm);
                e.printStackTrace();
                exceptionCaught = true;
            } catch (BrowserException e) {
                fileErrorAlert.setString("UTF16DataFormatException: " + e.getMessage());
                fileErrorAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(fileErrorAlert, tagForm);
                e.printStackTrace();
                exceptionCaught = true;
            }
        }
        
        // this.files is replaced only when at least one file parsed. If none did, the earlier
        // value stays, so a previously opened file is shown again, or just tagForm when no file
        // was open before.
        if (files.size() > 0) {
            this.files = new Id3Editor[files.size()];
            for (int i = 0; i < this.files.length; i++)
                this.files[i] = (Id3Editor)files.elementAt(i);
        }

        final boolean error = exceptionCaught;
        (new Thread(new Runnable() {
            public final void run() {
                // Show errors for three seconds
                if (error) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                
                if (Entagger.this.files == null)
                    resume();
                else
                    populateTagForm();
            }
        })).start();
    }
    
    public void resume() {
        display.setCurrent(tagForm);
    }

    /**
     * Dispatches on command identity; the okCommand branch then dispatches again on the
     * displayable that raised it.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            notifyDestroyed();
        } else if (c == aboutCommand) {
            display.setCurrent(aboutForm);
        } else if (c == addTagCommand) {
            AddTagForm addTagForm = new AddTagForm(display);
            addTagForm.addCommand(okCommand);
            addTagForm.addCommand(backCommand);
            addTagForm.setCommandListener(this);
            
            display.setCurrent(addTagForm);
        } else if (c == saveAllCommand) {
            display.setCurrent(saveForm);
        } else if (c == openCommand) {
            display.setCurrent(new FileBrowser(this, 0, display, SUP_EXTS, ICONS));     
        } else if (c == removeId3v1Command) {
            // Puts the v1 prompt in slot 0, appending it on first use or replacing the v2 prompt;
            // the v2 branch below mirrors this.
            if (removeAllForm.size() != 0) {
                if (!removeAllForm.get(0).equals(removeId3v1Item)) 
                    removeAllForm.set(0, removeId3v1Item);
            } else {
                removeAllForm.append(removeId3v1Item);
            }
            
            display.setCurrent(removeAllForm);
        } else if (c == removeId3v2Command) {
            if (removeAllForm.size() != 0) {
                if (!removeAllForm.get(0).equals(removeId3v2Item))
                    removeAllForm.set(0, removeId3v2Item);
            } else {
                removeAllForm.append(removeId3v2Item);
            }
            
            display.setCurrent(removeAllForm);
        } else if (c == reloadCommand) {
            // The tag is cleared first, so populateTagForm builds from getTag after the reset.
            files[fileIndex].clearTag();
            populateTagForm();
        } else if (c == okCommand) {
            if (d instanceof AddTagForm) {
                AddTagForm addTagForm = (AddTagForm)d;
                // If buildFrame returns null, the empty-fields alert is shown and the display then
                // returns to the same add form.
                ID3Frame newFrame = addTagForm.buildFrame();
                if (newFrame != null) {
                    files[fileIndex].getTag().addFrame(newFrame);
                    populateTagForm();
                } else {
                    display.setCurrent(tagErrorAlert, d);
                }
            } else if (d instanceof EntryTextBox) {
                EntryTextBox editTextBox = (EntryTextBox)d;
                // owner is the frame handed to the text box when editing started, and the text box
                // title is that frame's label without its trailing newline.
                Frame frame = (Frame)editTextBox.owner;
                // An ID starting with T becomes a new TextFrame holding the edited string; only
                // for TXXX is the old frame removed here first.
                if (frame.getId().charAt(0) == 'T') {
                    if (frame.getId().equals("TXXX"))
                        files[fileIndex].getTag().removeFrame(frame.asFrame());
                    files[fileIndex].getTag().addFrame(new TextFrame(frame.getId(), editTextBox.getString()));
                } else if (frame.getId().equals("COMM")) {
                    // Comment and lyrics edits keep the old language and take the description from
                    // the text box title. When the original description was blank, the title is
                    // the default label, e.g. the localized Comment, and that becomes the new
                    // description.
                    files[fileIndex].getTag().addFrame(new CommentFrame(frame.getLanguage(), editTextBox.getTitle(), editTextBox.getString()));
                } else if (frame.getId().equals("USLT")) {
                    files[fileIndex].getTag().addFrame(new LyricsFrame(frame.getLanguage(), editTextBox.getTitle(), editTextBox.getString()));
                }
                
                populateTagForm();
                
            } else if (d == removeAllForm) {
                // Item 0 of removeAllForm tells which tag was asked for; afterwards the matching
                // remove command is withdrawn so it is no longer offered.
                if (removeAllForm.get(0).equals(removeId3v2Item)) {
                    waitAlert.setString(LocalizedMessages.getMessage("Removing_ID3v2_tag"));
                    display.setCurrent(waitAlert);
                    files[fileIndex].strip(false, true);
                    tagForm.removeCommand(removeId3v2Command);
                    
                } else {
                    waitAlert.setString(LocalizedMessages.getMessage("Removing_ID3v1_tag"));
                    display.setCurrent(waitAlert);
                    files[fileIndex].strip(true, false);
                    tagForm.removeCommand(removeId3v1Command);
                }
                
                display.setCurrent(tagForm);
                
            } else if (d == saveForm) {
                // On success the form is rebuilt from the tag. An IOException shows the error
                // alert, which stays until it is dismissed, and then tagForm returns.
                waitAlert.setString(LocalizedMessages.getMessage("Writing_tags_to_current_file"));
                display.setCurrent(waitAlert, tagForm);
                
                try {
                    files[fileIndex].save();
                    populateTagForm();
                } catch (IOException e) {
                    fileErrorAlert.setString("IOException: " + e.getMessage());
                    fileErrorAlert.setTimeout(Alert.FOREVER);
                    display.setCurrent(fileErrorAlert, tagForm);
                    e.printStackTrace();
                }
            }
        } else if (c == backCommand) {
            display.setCurrent(tagForm);
        }
    }

    public void commandAction(Command c, Item item) {
        if (c == editCommand) {
            if (item instanceof TagItem) {
                TagItem tagItem = (TagItem)item;
                // The title is the label minus its trailing newline, e.g. a label of Comment plus
                // newline gives Comment.
                EntryTextBox textBox = new EntryTextBox(
                    tagItem.frame,
                    item.getLabel().substring(0, item.getLabel().length() - 1), 
                    tagItem.getText(),
                    this);
                
                display.setCurrent(textBox);
            }
        } else if (c == deleteCommand) {
            if (item instanceof TagItem) {
                TagItem tagItem = (TagItem)item;
                // Deletion drops the frame from the tag and removes only that one item from the
                // form, with no full rebuild.
                files[fileIndex].getTag().removeFrame(tagItem.frame);
                removeItem(tagItem);
            }
        }
    }
    
    /**
     * Removes only the first matching item.
     */
    private void removeItem(Item item) {
        for (int i = 0; i < tagForm.size(); i++) {
            if (tagForm.get(i).equals(item)) {
                tagForm.delete(i);
                break;
            }
        }
    }

    /**
     * Single-file entry point: wraps the path in an array and resets fileIndex to 0 before
     * parsing.
     */
    public void consumeFilePath(String path) {
        String[] paths = new String[1];
        paths[0] = path;
        
        fileIndex = 0;
        consumeFilePack(paths);
    }

    /**
     * Folders are not parsed; this only returns to the tag form.
     */
    public void consumeFolderPath(String path) {
        resume();
    }
}
