/*
 * Parses and rebuilds an attached-picture frame. The constructor passes the raw frame to the
 * ID3Frame constructor, then parseBody reads the body from the inherited dataStream in a fixed
 * field order: encoding byte, MIME type, picture type byte, description and picture bytes. The
 * parsed fields are the state that toBytes writes back. toBytes always writes encoding byte 1 and
 * puts a big-endian BOM on the description. PICTURE_TYPES supplies a localized label for each
 * picture type byte.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class AttachedPictureFrame extends ID3Frame {
    private byte[] pictureData;
    private String mimeType;
    private String description;
    private int pictureType;
    
    /**
     * Localized labels indexed by the picture type byte; its 21 entries make 0 to 20 the range
     * that parseBody accepts.
     */
    public final static String[] PICTURE_TYPES;
    
    static {
        PICTURE_TYPES = new String[] {
            LocalizedMessages.getMessage("Other"),
            LocalizedMessages.getMessage("32x32_pixels_'file_icon'_(PNG_only)"),
            LocalizedMessages.getMessage("Other_file_icon"),
            LocalizedMessages.getMessage("Cover_(front)"),
            LocalizedMessages.getMessage("Cover_(back)"),
            LocalizedMessages.getMessage("Leaflet_page"),
            LocalizedMessages.getMessage("Media_(e.g._lable_side_of_CD)"),
            LocalizedMessages.getMessage("Lead_artist/lead_performer/soloist"),
            LocalizedMessages.getMessage("Artist/performer"),
            LocalizedMessages.getMessage("Conductor"),
            LocalizedMessages.getMessage("Band/Orchestra"),
            LocalizedMessages.getMessage("Composer"),
            LocalizedMessages.getMessage("Lyricist/text_writer"),
            LocalizedMessages.getMessage("Recording_Location"),
            LocalizedMessages.getMessage("During_recording"),
            LocalizedMessages.getMessage("During_performance"),
            LocalizedMessages.getMessage("Movie/video_screen_capture"),
            LocalizedMessages.getMessage("A_bright_coloured_fish"),    
            LocalizedMessages.getMessage("Illustration"),    
            LocalizedMessages.getMessage("Band/artist_logotype"),    
            LocalizedMessages.getMessage("Publisher/Studio_logotype")
        };
    }
    
    public AttachedPictureFrame(byte version, String id, byte[] data, boolean unsync, int statusFlags, int encodingFlags) throws FrameParseException, BrowserException, IOException {
        super(version, id, data, unsync, statusFlags, encodingFlags);
        
        parseBody();
    }
    
    public final void parseBody() throws FrameParseException, BrowserException, IOException {
        String encoding = readEncoding();
        System.out.println("Encoding: " + encoding);
        
        // The MIME type is always read with the first ENCODING_NAMES entry, whatever encoding the
        // frame declares; only the description below uses the declared encoding.
        mimeType = readText(ENCODING_NAMES[0], true);
        System.out.println("MIME type: " + mimeType);
        
        // read returns 0 to 255, or -1 at the end of the data; the range check rejects -1 along
        // with any value above 20.
        pictureType = dataStream.read();
        if (pictureType < 0 || pictureType >= PICTURE_TYPES.length)
            throw new FrameParseException("Invalid picture type byte");
        System.out.println("Picture type: " + pictureTypeName());
        
        description = readText(encoding, true);
        System.out.println("Image description: " + description);
        
        // Everything left after the description is taken as the picture, sized by what available
        // reports on the inherited stream.
        pictureData = new byte[dataStream.available()];
        dataStream.read(pictureData);
        
        System.out.println("Finished parsing frame");
    }
    
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        
        try {
            // The encoding byte is always 1 here, whatever was parsed, paired with the BOM and
            // two-byte characters of the description written below.
            dataOut.write(1);
            dataOut.write(mimeType.getBytes());
            dataOut.write(0);
            dataOut.write(pictureType);
            
            // With a null description only the two-byte terminator follows the picture type;
            // otherwise writeChars emits each char as two big-endian bytes after the BOM.
            if (description != null) {
                writeBom(BOM_BE, dataOut);
                dataOut.writeChars(description);
            }
            dataOut.writeChar(terminator);
            
            dataOut.write(pictureData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        dataOut.close();
        return out.toByteArray();
    }
    
    /**
     * parseBody throws on an out-of-range type byte, so a constructed frame always indexes inside
     * PICTURE_TYPES.
     */
    private String pictureTypeName() {
        return PICTURE_TYPES[pictureType];
    }
}
