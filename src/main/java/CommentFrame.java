/*
 * Holds a comment frame's language, description and text. The frame is either built from values
 * for a new frame or parsed from raw frame bytes, and toBytes serializes it back. The value
 * constructor checks its arguments; the parsing constructor delegates to ID3Frame and then runs
 * parseBody. The accessors feed the tag display, and getDescriptionOrDefault substitutes a
 * localized label when the description is missing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class CommentFrame extends ID3Frame implements Frame {
    public String language;
    private String description;
    private String text;
    
    private final static String DEFAULT_DESCRIPTION = LocalizedMessages.getMessage("Comment");
    
    
    /**
     * Creates a new COMM frame. Text and language must be non-null and the language exactly three
     * characters; the description may be null.
     */
    public CommentFrame(String language, String description, String text) {
        super("COMM");
        
        if (text == null || language == null) {
            throw new NullPointerException("Text or language cannot be null");
        } else if (language.length() != 3) {
            throw new IllegalArgumentException("Language must be 3 character length");
        }
                
        this.language = language;
        this.description = description;
        this.text = text;
        
        System.out.println("Language: " + language);
        System.out.println("Comment description: " + this.description);
        System.out.println("Comment: " + this.text);
    }
    
    public CommentFrame(byte version, String id, byte[] data, boolean unsync, int statusFlags, int encodingFlags) throws FrameParseException, BrowserException, IOException {
        super(version, id, data, unsync, statusFlags, encodingFlags);
        
        parseBody();
    }
    
    public final void parseBody() throws FrameParseException, BrowserException, IOException {
        String encoding = readEncoding();
        System.out.println("Encoding: " + encoding);
        
        // Read language
        StringBuffer buffer = new StringBuffer();
        // The language is three single bytes, each cast straight to a char with no charset
        // decoding.
        for (int i = 0; i < 3; i++)
            buffer.append((char)dataStream.read());
        language = buffer.toString();
        
        // Description and text both use the declared encoding. The description is read with
        // readText's flag set; the text, as the final field, is read with the flag cleared.
        description = readText(encoding, true);
        System.out.println("Comment description: " + description);
        
        text = readText(encoding, false);
        System.out.println("Comment: " + text);
        
        System.out.println("Finished parsing frame");
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        
        try {
            // Output always uses encoding byte 1 with UTF-16 big-endian text; the comment text
            // gets its own BOM and no terminator after it.
            dataOut.write(1);
            dataOut.write(language.getBytes());
        
            if (description != null) {
                writeBom(BOM_BE, dataOut);
                dataOut.writeChars(description);
            }
            dataOut.writeChar(terminator);

            writeBom(BOM_BE, dataOut);
            dataOut.writeChars(text);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        dataOut.close();
        return out.toByteArray();
    }
    
    public final String getLanguage() {
        return language;
    }
    
    /**
     * A null, empty or whitespace-only description falls back to the localized Comment label, so
     * the display always has a caption.
     */
    public final String getDescriptionOrDefault() {
        if (description == null || description.trim().equals(""))
            return DEFAULT_DESCRIPTION;
        return description;
    }
    
    public final String getText() {
        return text.trim();
    }
    
    public final ID3Frame asFrame() {
        return this;
    }
}
