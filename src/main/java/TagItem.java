/*
 * StringItem that also holds a reference to an ID3Frame, set at construction.
 */
import javax.microedition.lcdui.StringItem;

public final class TagItem extends StringItem
{ 
	public ID3Frame frame;
	
	public TagItem(ID3Frame frame, String label, String text, int appearanceMode)
	{
		super(label,text,appearanceMode);
		
		this.frame=frame;
	}
}
