/*
 * Builds a new ID3 frame from user input on a MIDP form. Picking a frame type swaps the form's
 * items between a text-frame layout (content kind plus short text) and a comment or lyrics layout
 * (language, description, full text). The full text is edited in a separate TextBox, and its OK
 * command copies the text back into the form. buildFrame then reads the fields the current type
 * uses and returns a TextFrame, CommentFrame or LyricsFrame, or null when the required text is
 * empty.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AddTagForm extends Form implements CommandListener
													, ItemCommandListener
													, ItemStateListener
{
	private Display display;
	private Command editCommand = new Command(LocalizedMessages.getMessage("Edit_text"), Command.SCREEN, 5);
	/**
	 * Holds up to 3000 characters and is shared by the comment and lyrics layouts.
	 */
	private TextBox fullTextBox = new TextBox(LocalizedMessages.getMessage("Full_text"), null, 3000, TextField.ANY);
	/**
	 * Order matters: index 0 selects the text-frame layout, index 1 the comment frame, and any
	 * other index the lyrics frame, in both itemStateChanged and buildFrame.
	 */
	private static final String FRAME_TYPE_NAMES[] ={LocalizedMessages.getMessage("Text_frame"), LocalizedMessages.getMessage("Comment"), LocalizedMessages.getMessage("Lyrics")};
	/**
	 * Shown as they are and passed unchanged as the language argument of comment and lyrics
	 * frames.
	 */
	private static final String[] LANGUAGE_CODES = { "eng", "rus" };
	private ChoiceGroup frameTypeChoice = new ChoiceGroup(LocalizedMessages.getMessage("Frame_type"), Choice.POPUP, FRAME_TYPE_NAMES, null);
    private ChoiceGroup contentChoice = new ChoiceGroup(LocalizedMessages.getMessage("Content"), Choice.POPUP);
    /**
     * Text frames entered here are limited to 100 characters.
     */
    private TextField frameTextField = new TextField(LocalizedMessages.getMessage("Frame_text") + "\n", null, 100, TextField.ANY);
    private ChoiceGroup languageChoice = new ChoiceGroup(LocalizedMessages.getMessage("Language"), Choice.POPUP, LANGUAGE_CODES, null);
    private TextField descriptionField = new TextField(LocalizedMessages.getMessage("Text_description") + "\n", null, 3000, TextField.ANY);
    private StringItem fullTextItem = new StringItem(LocalizedMessages.getMessage("Full_text") + "\n",null);
	
	public AddTagForm(Display disp)
	{
		super( LocalizedMessages.getMessage("New_frame") );
		display = disp;
        setItemStateListener(this);
        // Only the text-frame items are added at first, matching the POPUP's initial selection of
        // index 0.
        append(frameTypeChoice);
        // Each entry is the description of one TextFrame id. buildFrame maps the selected
        // description back to an id, so the two lookups have to agree.
        for(int i = 0; i < TextFrame.ids.length; i++)
        {
        	String id = TextFrame.ids[i];
        	contentChoice.append(TextFrame.getDescriptionForId(id), null);
        }

        append(contentChoice);
        
        append(frameTextField);
        
        // The edit command is attached to the item, not the form, so it is handled by the Item
        // variant of commandAction.
        fullTextItem.addCommand(editCommand);
        fullTextItem.setItemCommandListener(this);
        fullTextBox.addCommand(Entagger.okCommand);
        fullTextBox.addCommand(Entagger.backCommand);
        fullTextBox.setCommandListener(this);
	}

    public final void commandAction( Command command, Item item )
    {
        if( (item == fullTextItem) && (command == editCommand) )
        {
            // Seeds the box with the current text so editing continues from it.
            fullTextBox.setString(fullTextItem.getText());
            display.setCurrent(fullTextBox);
        }
    }
	
    public final void itemStateChanged(Item item)
    {
        // Other items report changes here too, but only the frame-type choice triggers a relayout.
        if(item == frameTypeChoice)
        {
            if(frameTypeChoice.getSelectedIndex() == 0)
            {
                // Rebuilding the form from scratch keeps the type choice first, and clearing the
                // text drops input meant for the previous type. Switching between comment and
                // lyrics also clears the description and full text, but the language selection is
                // kept.
                deleteAll();
                append(frameTypeChoice);
                append(contentChoice);
                frameTextField.setString("");
                append(frameTextField);
            } 
            else
            {
                deleteAll();
                append(frameTypeChoice);
                append(languageChoice);
                descriptionField.setString("");
                append(descriptionField);
                fullTextItem.setText("");
                append(fullTextItem);
            }
        }
    }

	public final void commandAction( Command command, Displayable displayable )
	{
	    if(displayable == fullTextBox)
	    {
	        // Only OK copies the edited text back; Back or any other command discards it. In
	        // either case the form is shown again.
	        if(command == Entagger.okCommand)
	            fullTextItem.setText(fullTextBox.getString());
	        display.setCurrent(this);
	    }
	}

    /**
     * Returns null instead of a frame when the field holding the frame's main text is empty; the
     * description may be left empty.
     */
    public final ID3Frame buildFrame()
    {
        if(frameTypeChoice.getSelectedIndex() == 0)
        {
            if(frameTextField.getString().equals(""))
                return null;

            // The selected description string is looked up to recover the TextFrame id it was
            // built from.
            String id = TextFrame.getIdForDescription(contentChoice.getString(contentChoice.getSelectedIndex()));
            String text = frameTextField.getString();
            
            return new TextFrame(id, text);
        }
        // Index 1 is Comment; index 2 (Lyrics) falls through to the else branch.
        if(frameTypeChoice.getSelectedIndex() == 1)
        {
            if(fullTextItem.getText().equals(""))
                return null;

            String lang = languageChoice.getString(languageChoice.getSelectedIndex());
            String description = descriptionField.getString();
            String comment = fullTextItem.getText();
            
            return new CommentFrame(lang, description, comment);
        } else
        {
            if(fullTextItem.getText().equals(""))
                return null;

            String lang = languageChoice.getString(languageChoice.getSelectedIndex());
            String description = descriptionField.getString();
            String lyrics = fullTextItem.getText();
            
            return new LyricsFrame(lang, description, lyrics);
        }
    }
}
