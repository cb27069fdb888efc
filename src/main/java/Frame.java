public interface Frame
{
	public String getLabel();
	
	public String getContent();
	
	public String getDescription();
	
	public String getFullText();
	
	public ID3Frame buildFrame();
}
