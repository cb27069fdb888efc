import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * A text frame.
 */
public final class TextFrame
extends ID3Frame
implements Frame {
    
    private String text;

    /**
     * Indexed by the position of the frame id in ID3Frame.SIMPLE_FRAME_IDS, so the order must
     * match that array.
     */
    private static final String[] allDescriptions = new String[] {
        LocalizedMessages.getMessage("Album/Movie"),
        LocalizedMessages.getMessage("Copyright_\u00A9"),
        LocalizedMessages.getMessage("Genre"), LocalizedMessages.getMessage("Title"),
        LocalizedMessages.getMessage("Year"),
        LocalizedMessages.getMessage("Lead_performer(s)"),
        LocalizedMessages.getMessage("Band/orchestra"),
        LocalizedMessages.getMessage("Remixed_by"),
        LocalizedMessages.getMessage("Encoder"),
        LocalizedMessages.getMessage("Track_number"),
        LocalizedMessages.getMessage("Custom_text_frame"),
        LocalizedMessages.getMessage("Release_date"),
        LocalizedMessages.getMessage("Tagging_date") };
    /**
     * ids and descriptions are parallel arrays: the same index refers to the same frame.
     */
    public static final String[]
    ids = new String[] { "TRCK", "TIT2", "TPE1", "TALB", "TDRL", "TCON",
    "TPE2", "TPE4", "TCOP", "TXXX" };
    private static final String[]
    descriptions = new String[] { LocalizedMessages.getMessage("Track_number"),
    LocalizedMessages.getMessage("Title"), LocalizedMessages.getMessage("Lead_performer(s)"),
    LocalizedMessages.getMessage("Album/Movie"), LocalizedMessages.getMessage("Release_date"),
    LocalizedMessages.getMessage("Genre"),
    LocalizedMessages.getMessage("Band/orchestra"), LocalizedMessages.getMessage("Remixed_by"),
    LocalizedMessages.getMessage("Copyright_\u00A9"),
    LocalizedMessages.getMessage("Custom_text_frame") };
    
    /**
     * Creates a new instance of TextFrame - for creating new frames.
     * @param id The identifier of the frame.
     * @param text The text to store
     * @throws IllegalArgumentException If the <code>frameId</code> is not for
     * a common text frame.
     * @throws NullPointerException If the text is null.
     */
    public TextFrame(String id, String text) {
        // super runs before these checks. An empty id throws StringIndexOutOfBoundsException at
        // charAt.
        super(id);
        if (text == null)
            throw new NullPointerException("Text cannot be null");
        // Text frames start with an T
        if (id.charAt(0) != 'T')
            throw new InvalidFrameException
                ("Frame ID is not valid for a common text frame");
        this.text = text;
        System.out.println("Stored text: " + text);
    }
    
    /**
     * Creates a new instance of TextFrame.
     * @throws FrameParseException If the frame's content cannot be parsed.
     */
    public TextFrame(byte version, String frameId, byte[] input,
    boolean tagUnsync, int flags1, int flags2)
    throws FrameParseException, BrowserException, IOException {
        super(version, frameId, input, tagUnsync, flags1, flags2);
        parseContent();
    }
    
    /**
     * Upgrades this frame to version 2.4, replacing the / delimiters of
     * multi-value frames with null terminators.
     */
    public final void upgradeToV4() {
        if (version == 4)
            return;
        // Only these multi-value ids are changed; e.g. "A/B" becomes "A\0B".
        if (frameId.equals("TPE1") ||
            frameId.equals("TPE2") ||
            frameId.equals("TPE4") ||
            frameId.equals("TCOM"))
            // Replace all the / delims with a null terminator
            text = text.replace('/', '\0');
        // Set even when nothing was replaced, so a second call returns early.
        version = 4;
    }
    
    /**
     * Returns <code>null</code>, as common frames do not have a language value.
     *
     * @return Always <code>null</code>.
     */
    public final String getLanguage() { return null; }
    
    /**
     * Returns the text <code>String</code> stored in this <code>TextFrame</code>.
     *
     * To make things easy, this method also translates the genre's bracket
     * value of integers into real genre names. If the genre reference cannot
     * be resolved, a whole String containing the field value is returned.
     */
    public final String getText() {
        if (frameId.charAt(0) != 'T')
            return null;
        // Version 3 composer text is returned with null separators, as in version 4, without
        // changing the stored text.
        if (version == 3 && frameId.equals("TCOM"))
            // Replace all the / delims with a null terminator
            return text.replace('/', '\0');
        else if (frameId.equals("TCON")) {
            // Only the first '(' and the first ')' count. A gap of at most 4 allows up to three
            // characters inside; e.g. "(17)" looks up index 17 in GenreTable.genres.
            int open_index = text.indexOf('('), close_index = text.indexOf(')');
            if (open_index == -1 ||
                close_index < open_index ||
                (close_index - open_index) > 4)
                return text;
            else {
                // An empty reference such as "()" returns the raw text.
                String gen_ref = text.substring(open_index + 1, close_index);
                int index = -1;
                if (gen_ref.equals(""))
                    return text;
                try {
                    index = Integer.valueOf(gen_ref).intValue();
                    if (index < GenreTable.genres.length)
                        return GenreTable.genres[index];
                    else
                        return text;
                } catch (NumberFormatException e) {
                    // The non-numeric references CR and RX map to fixed names; any other one
                    // returns the raw text.
                    if (gen_ref.equals("CR"))
                        return "Cover";
                    else if (gen_ref.equals("RX"))
                        return "Remix";
                    else
                        return text;
                }
            }
        }
        return text;
    }
    
    /**
     * Read and store the content.
     */
    public final void parseContent()
    throws FrameParseException, IOException, BrowserException {
        String _encoding = super.readEncoding();
        System.out.println("Encoding: " + _encoding);
        text = super.readText(_encoding, false);
        System.out.println("Stored text: " + text);
        System.out.println("Finished parsing frame");
    }
    
    
    /**
     * Converts this frame's data into a byte[].
     */
    public final byte[] toBytes()
    throws IOException {
        // First element is the text encoding byte
        ByteArrayOutputStream out_array = new ByteArrayOutputStream();
        DataOutputStream writer_stream = new DataOutputStream(out_array);
        try {
            // Same encoding layout as LyricsFrame: byte 1, a big-endian BOM, then UTF-16 chars.
            writer_stream.write(1);
            writeBom(BOM_BE, writer_stream);
            // Replace all the linebreaks with null bytes
            writer_stream.writeChars(text.replace('\n', '\0'));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        writer_stream.close();
        return out_array.toByteArray();
    }
    
    public final String getDescriptionOrDefault() {
        // The frame id must be in SIMPLE_FRAME_IDS; otherwise the index -1 throws
        // ArrayIndexOutOfBoundsException.
        return allDescriptions[ArrayUtil.indexOfIgnoreCase(frameId, ID3Frame.SIMPLE_FRAME_IDS)];
    }
    
    /**
     * Returns the human-readable description for the specified text frame ID.
     *
     * @param id The text frame ID.
     * @return The human-readable description, or <code>null</code> if
     * <code>id</code> is not known by this class.
     */
    public static String getDescriptionForId(String id) {
        int index = -1;
        // Case-insensitive; a null id throws NullPointerException.
        if ((index = ArrayUtil.indexOfIgnoreCase(id, ids)) == -1)
            return null;
        else
            return descriptions[index];
    }
    
    /**
     * Returns an ID for the specified human-readable description.
     *
     * @param description The human-readable description.
     * @return The frame ID, or <code>null</code> if <code>description</code> is
     * not known by this class.
     */
    public static String getIdForDescription(String description) {
        int index = -1;
        // Matched against the localized descriptions, which are fixed when the class loads.
        if ((index = ArrayUtil.indexOfIgnoreCase(description, descriptions)) == -1)
            return null;
        else
            return ids[index];
    }
    
    public final ID3Frame asFrame() { return this; }
    
}
