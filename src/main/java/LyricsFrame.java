/*
 * Builds a lyrics frame either from given values, checking them, or from raw frame bytes through
 * parseContent, which reads the encoding, a three-character language, the description and then the
 * lyrics. toBytes writes these back in the same order. ID3v2Tag keys these frames by getLanguage
 * plus getDescriptionOrDefault.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * An unsynchronised lyrics/text ID3 frame.
 */
public final class LyricsFrame
extends ID3Frame
implements Frame {

    public String language;
    private String description;
    private String lyrics;

    /**
     * Creates a new instance of LyricsFrame - for creating new frames.
     * @throws IllegalArgumentException If the language is not 3-characters-in-length.
     * @throws NullPointerException If the lyrics is null.
     */
    public LyricsFrame(String language, String description, String lyrics) {
        super("USLT");
        if (lyrics == null)
            throw new NullPointerException("Text cannot be null");
        // A null language is allowed here; toBytes then writes "XXX" in its place, while a
        // non-null one such as "en" is rejected.
        if (language != null && language.length() != 3)
            throw new IllegalArgumentException("Language must be 3 character length");
        this.language = language;
        this.description = description;
        this.lyrics = lyrics;
        System.out.println("Language: " + language);
        System.out.println("Lyrics description: " + description);
        System.out.println("Lyrics: " + lyrics);
    }
    
    /**
     * Creates a new instance of LyricsFrame.
     *
     * @throws FrameParseException If the frame cannot be parsed.
     */
    public LyricsFrame(byte version, String frameId, byte[] input,
    boolean tagUnsync, int flags1, int flags2)
    throws FrameParseException, BrowserException, IOException {
        super(version, frameId, input, tagUnsync, flags1, flags2);
        parseContent();
    }
    
    /**
     * Parses the frame's content.
     */
    public final void parseContent()
    throws FrameParseException, BrowserException, IOException {
        String _encoding = super.readEncoding();
        System.out.println("Encoding: " + _encoding);
        StringBuffer lang_buffer = new StringBuffer();
        // The language is taken as exactly three single bytes, each cast to a char, so it must
        // come before the description to match the order toBytes uses.
        for (int i = 0; i < 3; i++)
            lang_buffer.append((char) dataStream.read());
        language = lang_buffer.toString();
        description = super.readText(_encoding, true);
        System.out.println("Lyrics description: " + description);
        
        lyrics = super.readText(_encoding, false);
        System.out.println("Lyrics: " + lyrics);
        System.out.println("Finished parsing frame");
    }
    
    public final byte[] toBytes()
    throws IOException {
        // First element is the text encoding byte
        ByteArrayOutputStream out_array = new ByteArrayOutputStream();
        DataOutputStream writer_stream = new DataOutputStream(out_array);
        try {
            // The encoding byte 1 is followed by text from writeChars, which emits two big-endian
            // bytes per char, so "ab" becomes four bytes.
            writer_stream.write(1);
            writer_stream.write((language != null ? language : "XXX").getBytes());
            // With a null description nothing but the terminator is written, so parsing gives back
            // an empty description rather than null.
            if (description != null) {
                writeBom(BOM_BE, writer_stream);
                writer_stream.writeChars(description);
            }
            writer_stream.writeChar(ID3Frame.terminator);
            writeBom(BOM_BE, writer_stream);
            writer_stream.writeChars(lyrics);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        writer_stream.close();
        return out_array.toByteArray();
    }
    
    public final String getLanguage() { return language; }
    
    /**
     * Blank and null descriptions both map to the same localized default, so two such frames with
     * one language share a single key in ID3v2Tag.
     */
    public final String getDescriptionOrDefault() {
        if (description == null || description.trim().equals(""))
            return LocalizedMessages.getMessage("Lyrics");
        return description;
    }

    public final String getText() { return lyrics; }
    
    public final ID3Frame asFrame() { return this; }
    
}
