/**
 * Accessors for a frame's id, text, language and description, plus conversion to ID3Frame.
 */
public interface Frame
{
	public String getId();
	
	public String getText();
	
	public String getLanguage();
	
	public String getDescriptionOrDefault();
	
	public ID3Frame asFrame();
}
