import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An ID3v2 tag. Note that you cannot transform a v4 tag back to v3.
 */
public final class ID3v2Tag {

    /** The version of this tag. */
    public byte version;
    /**
     * Keyed by frame id, so a second text frame with the same id replaces the first. TXXX frames
     * go to userTextFrames instead, since a tag may hold several.
     */
    public Hashtable textFrames = new Hashtable();
    public Vector userTextFrames = new Vector();
    /**
     * Keyed by language plus description (see key), so only one comment per pair is kept.
     */
    public Hashtable commentFrames = new Hashtable();
    public Vector pictureFrames = new Vector();
    public Hashtable lyricsFrames = new Hashtable();
    /**
     * Frames that createFrame does not mark as known are kept here so that render writes them back
     * unchanged.
     */
    public Vector unknownFrames = new Vector();
    /**
     * size is the value handed in by the caller. realTagSize adds a 10-byte header plus the
     * content of each parsed frame; e.g. frames of 20 and 5 bytes give 45.
     */
    public int size,
    realTagSize = 0;
    public boolean unsynchronised;
    private ByteArrayInputStream bytes_in;
    public static final byte[] supportedVersions = new byte[] { 3, 4 };
    
    /**
     * Creates a new instance of ID3v2Tag.
     */
    public ID3v2Tag(byte version, boolean tagUnsync, boolean extendedHeader,
    boolean experimentalHeader, byte[] tagContent, int size,
    boolean frameUnsync)
    throws IOException, FrameParseException, BrowserException {
        this.version = version;
        unsynchronised = frameUnsync;
        // version must be set first, because parseFrames uses it to choose unsynchronisation
        // handling and the size format.
        parseFrames(tagUnsync, extendedHeader, tagContent, size);
    }
    
    /**
     * Creates an empty version 4 tag.
     */
    public ID3v2Tag() { version = 4; }
    
    /**
     * Adds a supported ID3 frame to this tag.
     * @throws BrowserArgumentException If the frame's
     * <code>frameId</code> is not in <code>ID3Frame.SIMPLE_FRAME_IDS</code>.
     */
    public final void addFrame(ID3Frame frame)
    throws BrowserArgumentException {
        // Checked before the type dispatch, so even a TextFrame whose id is not in
        // SIMPLE_FRAME_IDS is rejected.
        if (!ArrayUtil.containsIgnoreCase(frame.frameId,
        ID3Frame.SIMPLE_FRAME_IDS)) {
            throw new BrowserArgumentException
                ("This frame type is not supported");
        } else if (frame instanceof TextFrame) {
            // A user text frame
            if (frame.frameId.equals("TXXX"))
                userTextFrames.addElement(frame);
            else
                textFrames.put(frame.frameId, frame);
        } else if (frame instanceof CommentFrame) {
            CommentFrame cf = (CommentFrame) frame;
            // A comment with the same language and description replaces the earlier one.
            commentFrames.put(key(cf), frame);
        } else if (frame instanceof AttachedPictureFrame)
            pictureFrames.addElement(frame);
        else if (frame instanceof LyricsFrame) {
            LyricsFrame lf = (LyricsFrame) frame;
            lyricsFrames.put(key(lf), frame);
        } else
            throw new BrowserArgumentException("You cannot add this frame type");
    }
    
    /**
     * Removes the specified frame from this tag.
     */
    public final void removeFrame(ID3Frame frame) {
        // Frames of other types are ignored. The vectors remove the first element equal to the
        // frame.
        if (frame instanceof TextFrame) {
            if (frame.frameId.equals("TXXX"))
                userTextFrames.removeElement(frame);
            else
                textFrames.remove(frame.frameId);
        } else if (frame instanceof CommentFrame) {
            CommentFrame cf = (CommentFrame) frame;
            commentFrames.remove(key(cf));
        } else if (frame instanceof AttachedPictureFrame)
            pictureFrames.removeElement(frame);
        else if (frame instanceof LyricsFrame) {
            LyricsFrame lf = (LyricsFrame) frame;
            lyricsFrames.remove(key(lf));
        }
    }
    
    /**
     * This method is called by the decoder to parse the list of frames
     * and extract the special ones.
     */
    private void parseFrames(boolean tagUnsync, boolean extendedHeader,
    byte[] tagContent, int size)
    throws IOException, FrameParseException, BrowserException {
        this.size = size;
        // Only a version 3 tag is de-unsynchronised as a whole here; for version 4 the flag is
        // only passed on to createFrame.
        if (tagUnsync && version == 3)
            removeUnsynchronisation(tagContent);
        else
            bytes_in = new ByteArrayInputStream(tagContent);
        DataInputStream data_in = new DataInputStream(bytes_in);
        if (extendedHeader) {
            // In version 4 the extended header size includes its own four bytes, which are already
            // read, so four fewer are skipped.
            int extHeaderSize = readSynchsafeInt(data_in);
            if (version == 4)
                extHeaderSize -= 4;
            data_in.skipBytes(extHeaderSize);
        }
        int tmpBytes = 0;
        ID3Frame parsedFrame = null;
        do {
            // Read the frame identifier
            byte[] frameIdArray = new byte[4];
            tmpBytes = data_in.read(frameIdArray);
            // A zero first byte marks padding after the last frame; the end of the stream also
            // stops the loop.
            if (tmpBytes == -1 || frameIdArray[0] == 0)
                break;
            String frameId = new String(frameIdArray);
            System.out.println("Frame ID: " + frameId);
            // Read the actual size
            int contentSize = 0;
            // Version 4 frame sizes are synchsafe; version 3 sizes are a plain big-endian int.
            if (version == 4)
                contentSize = readSynchsafeInt(data_in);
            else
                contentSize = data_in.readInt();
            // Read the flags
            int flags1 = data_in.readUnsignedByte(),
            flags2 = data_in.readUnsignedByte();

            // A frame cannot be larger than what is left of the tag
            if (contentSize < 0 || contentSize > data_in.available())
                break;
            byte[] contentArray = new byte[contentSize];
            data_in.read(contentArray);
            // 10 header bytes: 4 for the id, 4 for the size and 2 flag bytes.
            realTagSize += 10 + contentSize;
            parsedFrame = ID3Frame.createFrame(version, frameId, contentArray,
            tagUnsync, flags1, flags2);
            if (parsedFrame.known) {
                // Every known frame whose id starts with T, other than TXXX, is keyed by id, so a
                // repeated id keeps only the last one.
                if (frameId.charAt(0) == 'T') {
                    if (frameId.equals("TXXX"))
                        userTextFrames.addElement(parsedFrame);
                    else
                        textFrames.put(frameId, parsedFrame);
                } else if (frameId.equals("COMM")) {
                    CommentFrame f = (CommentFrame) parsedFrame;
                    commentFrames.put(key(f), parsedFrame);
                } else if (frameId.equals("APIC"))
                    pictureFrames.addElement(parsedFrame);
                else if (frameId.equals("USLT")) {
                    LyricsFrame f = (LyricsFrame) parsedFrame;
                    lyricsFrames.put(key(f), parsedFrame);
                }
            } else
                unknownFrames.addElement(parsedFrame);
        } while (tmpBytes != -1);
        System.out.println("Real tag size: " + realTagSize);
        System.out.println("Finished reading ID3v2 tag");
    }
    
    /**
     * Reads a synchsafe int from the stream, and returns
     * it as a normal integer.
     */
    public static int readSynchsafeInt(InputStream str)
    throws IOException {
        byte[] bytes = new byte[4];
        str.read(bytes);
        // Each byte carries 7 bits; e.g. bytes 00 00 02 01 give 2<<7 | 1 = 257.
        int val = (bytes[0] << 21);
        val |= (bytes[1] << 14);
        val |= (bytes[2] << 7);
        val |= bytes[3];
        return val;
    }
    
    /**
     * Writes a synchsafe int to the stream.
     * @throws IllegalArgumentException If the integer value is too large
     * for the synchsafe format.
     */
    public static void writeSynchsafeInt(int value, OutputStream outStream)
    throws IOException {
        // 0x0FFFFFFF is the largest value that fits in 4 × 7 = 28 bits.
        if (value > 0x0FFFFFFF)
            throw new IllegalArgumentException("Cannot store value more than 268,435,455");
        // Shift `7' forwards, and cut off the rest
        byte[] out_array = new byte[4];
        // e.g. 257 is written as 00 00 02 01.
        out_array[0] = (byte) ((value >>> 21) & 127);
        out_array[1] = (byte) ((value >>> 14) & 127);
        out_array[2] = (byte) ((value >>> 7) & 127);
        out_array[3] = (byte) (value & 127);
        for (int i = 0; i < out_array.length; i++)
            outStream.write(out_array[i]);
    }
    
    /**
     * Removes the unsynchronisation scheme: a zero byte that follows
     * a 0xFF byte is dropped.
     */
    private void removeUnsynchronisation(byte[] ins) {
        ByteArrayOutputStream o_stream = new ByteArrayOutputStream();
        // skip holds the index right after the last 0xFF, so only a zero at that spot is dropped;
        // e.g. FF 00 E0 becomes FF E0.
        int skip = -1;
        for (int i = 0; i < ins.length; i++)
            if (i == skip && ins[i] == 0) continue;
            else {
                if (ins[i] == (byte) 255) skip = i + 1;
                o_stream.write(ins, i, 1);
            }
        // parseFrames reads from bytes_in after this call.
        bytes_in = new ByteArrayInputStream(o_stream.toByteArray());
    }
    
    /**
     * Returns a new object of this class in version 2.4.
     *
     * <p>If this tag object already is a version 4 tag, this tag
     * itself will be returned.
     */
    public final ID3v2Tag toVersion4() {
        // Returns this tag, not a copy, so changes to the result also change this tag.
        if (version == 4)
            return this;
        ID3v2Tag v4 = new ID3v2Tag();
        // Text frames that are neither upgradable nor TYER are left out of the version 4 tag.
        Enumeration textFrameIds = textFrames.keys();
        while (textFrameIds.hasMoreElements()) {
            String v3Id = (String) textFrameIds.nextElement();
            if (ArrayUtil.containsIgnoreCase(v3Id,
            ID3Frame.upgradableIds)) {
                TextFrame tf = (TextFrame) textFrames.get(v3Id);
                // This changes the frame object shared with this tag, so the frame is version 4 in
                // both tags.
                tf.upgradeToV4();
                v4.addFrame(tf);
                continue;
            }
            // The year frame is carried over as a release date frame
            if (v3Id.equals("TYER")) {
                TextFrame year = (TextFrame) textFrames.get(v3Id);
                // Only the year text is carried over, under the new id.
                v4.addFrame(new TextFrame("TDRL", year.getText()));
            }
        }
        // The same frame objects end up in both tags; they are not copied.
        addFrames(userTextFrames.elements(), v4);
        addFrames(commentFrames.elements(), v4);
        addFrames(pictureFrames.elements(), v4);
        addFrames(lyricsFrames.elements(), v4);
        // The vector itself is shared, so adding an unknown frame to one tag also adds it to the
        // other.
        v4.unknownFrames = unknownFrames;
        return v4;
    }

    /**
     * The key of a comment or lyrics frame: a tag holds one of each
     * language and description.
     */
    private static String key(Frame frame) {
        // e.g. "eng" plus "Lyrics" gives "engLyrics". A null language becomes "null" through
        // string concatenation.
        return frame.getLanguage() + frame.getDescriptionOrDefault();
    }

    /**
     * Each frame goes through addFrame, so the same id check and dispatch apply.
     */
    private static void addFrames(Enumeration frames, ID3v2Tag tag) {
        while (frames.hasMoreElements())
            tag.addFrame((ID3Frame) frames.nextElement());
    }
    
    /**
     * Converts this tag into a byte array that represents its
     * on-disk contents.
     */
    public final byte[] render()
    throws IOException {
        ByteArrayOutputStream outArray = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(outArray);
        // Frames are written grouped by kind. The order within a Hashtable group is unspecified.
        writeFrames(textFrames.elements(), outStream);
        writeFrames(userTextFrames.elements(), outStream);
        writeFrames(commentFrames.elements(), outStream);
        writeFrames(pictureFrames.elements(), outStream);
        writeFrames(lyricsFrames.elements(), outStream);
        writeFrames(unknownFrames.elements(), outStream);
        outStream.close();
        return outArray.toByteArray();
    }
    
    private static void writeFrames(Enumeration frames,
    DataOutputStream outStream)
    throws IOException {
        while (frames.hasMoreElements()) {
            ID3Frame frame = (ID3Frame) frames.nextElement();
            // Frames flagged discardOnTagAlter are dropped on every render.
            if (frame.discardOnTagAlter)
                continue;
            // The header has a 4-byte id, a synchsafe size and two flag bytes, which is the layout
            // parseFrames reads for version 4.
            byte[] content = frame.toBytes();
            // Write the ID
            outStream.write(frame.frameId.getBytes());
            // Write the content size
            writeSynchsafeInt(content.length, outStream);
            // Write this `flags1' byte
            int flags1 = 0x0;
            // 0x10 in the first flag byte marks the frame read-only.
            if (frame.readOnly) flags1 = 0x10;
            outStream.write(flags1);
            // We don't support any `flags2'
            outStream.write(0x0);
            // And then the content itself
            outStream.write(content);
        }
    }

    /**
     * Returns the specified text frame from this tag.
     */
    public final TextFrame getTextFrame(String id) {
        // Returns null if no frame has this exact id; the Hashtable lookup is case-sensitive.
        return (TextFrame) textFrames.get(id);
    }

    public final Enumeration getUserTextFrames() {
        return userTextFrames.elements();
    }

    public final Enumeration getCommentFrames() {
        return commentFrames.elements();
    }

    public final Enumeration getLyricsFrames() {
        return lyricsFrames.elements();
    }

    /**
     * Returns whether or not this tag is compressed.
     */
    public static boolean isCompressed() { return false; }
    
}
