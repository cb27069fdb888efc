/*
 * Checks the tag classes directly, without the MIDlet's screens, on the phone file system
 * registered once for the class. Tags are built either straight from frame bytes or by writing a
 * file and opening it through Id3Editor. Tests then read frames back, render and reparse, save or
 * strip the file, and compare the bytes on disk with the audio that must survive. Phone supplies
 * the byte builders for frames, tags, ID3v1 tags and audio, as well as the temporary root folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import emulator.PhoneFileSystem;

/**
 * The rules the jobs rest on: reading ID3v2.3/v2.4 frames and ID3v1 tags, the upgrade to v2.4,
 * genres, rendering, the layout of a saved file, stripping, and the errors of a tag that cannot be read.
 */
public class TagRulesTest {

    @BeforeClass
    public static void fileSystem() {
        // Reading Phone.ROOT runs Phone's static initializer, which creates the folder and sets
        // the "entagger.root" property before the file system is registered.
        assertTrue(Phone.ROOT.isDirectory());
        new PhoneFileSystem().registerImplementation(null);
    }

    static ID3v2Tag parse(int version, byte[][] frames) throws Exception {
        byte[] body = Phone.concat(frames);
        // The tag is built from frame bytes with no header; the size passed is the body length
        // plus the 10-byte header.
        return new ID3v2Tag((byte) version, false, false, false, body, body.length + 10, false);
    }

    static Id3Editor editor(String name, byte[] bytes) throws Exception {
        Phone.write("c:/rules/" + name, bytes);
        return new Id3Editor("file:///c:/rules/" + name);
    }

    static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(Phone.ROOT, "c:/rules/" + name).toPath());
    }

    /**
     * Writes the encoding byte, then the BOM bytes as given, then the text. Text is little-endian
     * only when the BOM is FF FE; FE FF or no BOM gives big-endian.
     */
    static byte[] utf16(int encoding, int[] bom, String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encoding);
        for (int i = 0; i < bom.length; i++)
            out.write(bom[i]);
        boolean little = bom.length == 2 && bom[0] == 0xFF;
        byte[] chars = s.getBytes(little ? "UTF-16LE" : "UTF-16BE");
        out.write(chars);
        return out.toByteArray();
    }

    @Test
    public void framesOfBothVersionsAreRead() throws Exception {
        char[] longText = new char[200];
        Arrays.fill(longText, 'x');
        String big = new String(longText);
        // v2.3 sizes are plain integers, v2.4 sizes synchsafe: both over 127 bytes here
        assertEquals(big, parse(3, new byte[][] { Phone.text(3, "TIT2", big) }).getTextFrame("TIT2").getText());
        // A 200-byte body needs a second 7-bit group in a synchsafe size (1,72) but not in a plain
        // one (0,200), so misreading the version would misread the size.
        assertEquals(big, parse(4, new byte[][] { Phone.text(4, "TIT2", big) }).getTextFrame("TIT2").getText());

        // Encoding 1 is tried with each BOM order, and encoding 2 is tried with no BOM. TCOP uses
        // encoding 0 with bytes from 0x80 up.
        ID3v2Tag tag = parse(4, new byte[][] {
            Phone.frame(4, "TPE1", utf16(1, new int[] { 0xFF, 0xFE }, "H\u00e9 LE")),
            Phone.frame(4, "TALB", utf16(1, new int[] { 0xFE, 0xFF }, "H\u00e9 BE")),
            Phone.frame(4, "TPE2", utf16(2, new int[0], "Plain BE")),
            Phone.frame(4, "TCOP", new byte[] { 0, 'A', (byte) 0xC0, (byte) 0xFF, (byte) 0xA8 }) });
        assertEquals("H\u00e9 LE", tag.getTextFrame("TPE1").getText());
        assertEquals("H\u00e9 BE", tag.getTextFrame("TALB").getText());
        assertEquals("Plain BE", tag.getTextFrame("TPE2").getText());
        // ISO-8859-1 bytes from 0x80 are read as the characters of the phones' Cyrillic code page
        assertEquals("A\u0410\u044F\u0401", tag.getTextFrame("TCOP").getText());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ID3v2Tag.writeSynchsafeInt(300, out);
        // 300 is 2 × 128 + 44, so the low two bytes are 2 and 0x2C.
        assertArrayEquals(new byte[] { 0, 0, 2, 0x2C }, out.toByteArray());
        // 0x0FFFFFFF, the largest 28-bit value, round-trips through four 7-bit bytes.
        assertEquals(0x0FFFFFFF, ID3v2Tag.readSynchsafeInt(new java.io.ByteArrayInputStream(Phone.synchsafe(0x0FFFFFFF))));

        // an unsynchronised v2.3 tag: a zero byte after 0xFF is dropped before the frames are read
        byte[] frame = Phone.frame(3, "TIT2", new byte[] { 0, 'a', (byte) 0xFF, 'b' });
        // The first 13 bytes are the 10-byte header plus 0, 'a' and 0xFF. An inserted 0 is
        // followed by 'b', giving 15 bytes while the size field still says 4.
        byte[] unsynchronised = Phone.concat(Arrays.copyOf(frame, 13), new byte[] { 0, 'b' });
        // The 25 passed is those 15 bytes plus 10.
        ID3v2Tag unsync = new ID3v2Tag((byte) 3, true, false, false, unsynchronised, 25, false);
        assertEquals("a\u044Fb", unsync.getTextFrame("TIT2").getText());
        // a v2.4 frame with its own unsynchronisation flag, in a tag without it
        byte[] v4 = Phone.frame(4, "TIT2", new byte[] { 0, 'a', (byte) 0xFF, 0, 'b' });
        // Byte 9 is the second flag byte of the frame header, and the 5-byte body still contains
        // the 0 inserted after 0xFF.
        v4[9] = 2;
        assertEquals("a\u044Fb", parse(4, new byte[][] { v4 }).getTextFrame("TIT2").getText());
    }

    @Test
    public void bulkReadsReturnWhatTheyRead() throws IOException {
        char[] chars = new char[4];
        CyrillicByteReader cyrillic = new CyrillicByteReader();
        cyrillic.input = new java.io.ByteArrayInputStream(new byte[] { 'a', (byte) 0xC0 });
        // A two-byte input fills two of the four chars, and the following call reports the end
        // with -1.
        assertEquals(2, cyrillic.read(chars));
        assertEquals(-1, cyrillic.read(chars));
        UnicodeReader unicode = new UnicodeReader(new java.io.ByteArrayInputStream(new byte[] { 0, 'a' }), false);
        // Two bytes make one UTF-16 char.
        assertEquals(1, unicode.read(chars, 0, 4));
        assertEquals(-1, unicode.read(chars, 0, 4));
    }

    @Test
    public void version3IsUpgradedTo4() throws Exception {
        ID3v2Tag v3 = parse(3, new byte[][] { Phone.text(3, "TYER", "2001"),
            Phone.text(3, "TPE1", "A/B"), Phone.text(3, "TIT2", "Song"), Phone.text(3, "TXXX", "k\0v") });
        ID3v2Tag v4 = v3.toVersion4();
        assertEquals(4, v4.version);
        // The year moves from TYER to TDRL, and TYER is not kept.
        assertEquals("2001", v4.getTextFrame("TDRL").getText());
        assertNull(v4.getTextFrame("TYER"));
        // The v2.3 "/" between performers becomes the zero separator of v2.4.
        assertEquals("A\0B", v4.getTextFrame("TPE1").getText());
        assertEquals("Song", v4.getTextFrame("TIT2").getText());
        assertTrue(v4.getUserTextFrames().hasMoreElements());
        // A tag that is already v2.4 is returned as the same object.
        assertTrue(v4 == v4.toVersion4());
    }

    @Test
    public void genresAreNamed() {
        assertEquals("Pop", new TextFrame("TCON", "(13)").getText());
        assertEquals("Remix", new TextFrame("TCON", "(RX)").getText());
        assertEquals("Cover", new TextFrame("TCON", "(CR)").getText());
        // A number in parentheses with no known name is left as written.
        assertEquals("(250)", new TextFrame("TCON", "(250)").getText());
        assertEquals("Trip Hop", new TextFrame("TCON", "Trip Hop").getText());
        assertEquals("Blues", new GenreTable("", "", "", "", "", (byte) -1, (byte) 0).getGenreName());
        // (byte) 255 is -1 in Java; that genre byte gives an empty name, while byte 0 gives
        // "Blues".
        assertEquals("", new GenreTable("", "", "", "", "", (byte) -1, (byte) 255).getGenreName());
    }

    @Test
    public void id3v1TagsAreMergedIntoTheForm() throws Exception {
        ID3v2Tag v11 = editor("v11.mp3", Phone.concat(Phone.audio(),
            Phone.id3v1("Title", "Artist", "Album", "2003", "Note", 12, 13))).getTag();
        // Every ID3v1.1 field becomes a frame: the track in TRCK, the year in TDRL and the genre
        // byte in TCON as a name.
        assertEquals("12", v11.getTextFrame("TRCK").getText());
        assertEquals("Title", v11.getTextFrame("TIT2").getText());
        assertEquals("Artist", v11.getTextFrame("TPE1").getText());
        assertEquals("Album", v11.getTextFrame("TALB").getText());
        assertEquals("2003", v11.getTextFrame("TDRL").getText());
        assertEquals("Pop", v11.getTextFrame("TCON").getText());
        assertEquals("Note", ((CommentFrame) v11.getCommentFrames().nextElement()).getText());

        // ID3v1.0: the comment runs over the track byte; no genre
        byte[] v10 = Phone.id3v1("T", "", "", "", "A comment of thirty characters", 0, 255);
        // Phone.id3v1 wrote the 30-character comment and then set byte 126 to the track value 0.
        // Copying the comment again restores its last character over that byte.
        System.arraycopy(Phone.latin1("A comment of thirty characters"), 0, v10, 97, 30);
        Id3Editor editor = editor("v10.mp3", Phone.concat(Phone.audio(), v10));
        ID3v2Tag tag = editor.getTag();
        assertNull(tag.getTextFrame("TRCK"));
        assertNull(tag.getTextFrame("TCON"));
        assertNull(tag.getTextFrame("TPE1"));
        assertEquals("A comment of thirty characters", ((CommentFrame) tag.getCommentFrames().nextElement()).getText());
        // Only the ID3v1 tag is present, so the form's frames come from it alone.
        assertTrue(editor.hasId3v1());
        assertFalse(editor.hasId3v2());
    }

    @Test
    public void aRenderedTagReadsBack() throws Exception {
        // PRIV is not a frame type the tag edits, so it is kept as an unknown frame.
        byte[] priv = Phone.frame(4, "PRIV", new byte[] { 'o', 0, 1, 2 });
        ID3v2Tag tag = parse(4, new byte[][] { priv });
        tag.addFrame(new TextFrame("TIT2", "Title"));
        tag.addFrame(new TextFrame("TXXX", "Custom"));
        tag.addFrame(new CommentFrame("eng", "Desc", "Comment text"));
        tag.addFrame(new CommentFrame("eng", "Other", "Second comment"));
        tag.addFrame(new CommentFrame("rus", null, "No description"));
        tag.addFrame(new LyricsFrame("eng", null, "Lyrics text"));
        // The rendered bytes are parsed again as a version 4 tag.
        ID3v2Tag back = new ID3v2Tag((byte) 4, false, false, false, tag.render(), 0, false);
        assertEquals("Title", back.getTextFrame("TIT2").getText());
        assertEquals("Custom", ((TextFrame) back.getUserTextFrames().nextElement()).getText());
        // one comment a language and description
        assertEquals("Comment text", ((CommentFrame) back.commentFrames.get("engDesc")).getText());
        assertEquals("Second comment", ((CommentFrame) back.commentFrames.get("engOther")).getText());
        assertEquals("No description", ((CommentFrame) back.commentFrames.get("rusComment")).getText());
        LyricsFrame lyrics = (LyricsFrame) back.getLyricsFrames().nextElement();
        assertEquals("Lyrics text", lyrics.getText());
        // the messages are read from the program's own resources
        assertEquals("Lyrics", lyrics.getDescriptionOrDefault());
        // lyrics of no known language are written with the code for an unknown one
        assertEquals("XXX", new String(new LyricsFrame(null, null, "x").toBytes(), 1, 3));
        // The unknown frame's body comes back byte for byte.
        assertArrayEquals(new byte[] { 'o', 0, 1, 2 }, ((ID3Frame) back.unknownFrames.elementAt(0)).toBytes());
    }

    @Test
    public void savedFilesKeepTheAudioOnBothPaths() throws Exception {
        // no ID3v2 tag: a new file is written with the tag padded to 512 bytes, the ID3v1 tag dropped
        Id3Editor fresh = editor("fresh.mp3", Phone.concat(Phone.audio(), Phone.id3v1("T", "", "", "", "", 1, 1)));
        fresh.getTag();
        fresh.save();
        byte[] saved = read("fresh.mp3");
        // The synchsafe size sits at offsets 6–9, after "ID3", the version and the flags.
        int tagSize = 10 + ID3v2Tag.readSynchsafeInt(new java.io.ByteArrayInputStream(saved, 6, 4));
        assertEquals("ID3\4\0\0", new String(saved, 0, 6, "ISO-8859-1"));
        assertEquals(0, tagSize % 512);
        assertEquals(tagSize + Phone.audio().length, saved.length);
        assertArrayEquals(Phone.audio(), Arrays.copyOfRange(saved, tagSize, saved.length));
        // The temporary file used for the new file is gone once the save has finished.
        assertFalse(new File(Phone.ROOT, "c:/rules/fresh.mp3.temp").exists());
        assertEquals("T", fresh.getTag().getTextFrame("TIT2").getText());

        // a tag that fits in the old one is written in its place, the padding filling the rest
        byte[] old = Phone.tag(4, 2000, new byte[][] { Phone.text(4, "TIT2", "Old") });
        Id3Editor inPlace = editor("inplace.mp3", Phone.concat(new byte[][] {
            old, Phone.audio(), Phone.id3v1("T", "", "", "", "", 1, 1) }));
        inPlace.getTag().addFrame(new TextFrame("TALB", "Album"));
        inPlace.save();
        saved = read("inplace.mp3");
        // The length equals the old tag plus the audio, so the tag kept its size and the ID3v1 tag
        // was removed.
        assertEquals(old.length + Phone.audio().length, saved.length);
        // The first 10 bytes, including the size field, are unchanged.
        assertArrayEquals(Arrays.copyOfRange(old, 0, 10), Arrays.copyOfRange(saved, 0, 10));
        assertArrayEquals(Phone.audio(), Arrays.copyOfRange(saved, old.length, saved.length));
        assertFalse(inPlace.hasId3v1());
        assertEquals("Album", inPlace.getTag().getTextFrame("TALB").getText());
    }

    @Test
    public void strippingBothTagsLeavesTheAudio() throws Exception {
        Id3Editor editor = editor("strip.mp3", Phone.concat(new byte[][] {
            Phone.tag(3, 10, new byte[][] { Phone.text(3, "TIT2", "x") }), Phone.audio(),
            Phone.id3v1("T", "", "", "", "", 1, 1) }));
        editor.strip(true, true);
        File file = new File(Phone.ROOT, "c:/rules/strip.mp3");
        // The file shrinks after strip returns, so its length is polled for up to about 5 seconds.
        for (int i = 0; i < 100 && file.length() != Phone.audio().length; i++)
            Phone.sleep(50);
        assertArrayEquals(Phone.audio(), read("strip.mp3"));
    }

    @Test
    public void tagsThatCannotBeReadAreRefused() throws Exception {
        try {
            // The error is thrown while the editor reads the file, so the editor is never
            // returned.
            editor("unknown.mp3", Phone.concat(Phone.tag(4, 0, new byte[][] { Phone.frame(4, "ABCD", new byte[2]) }), Phone.audio()));
            fail("unknown frame id");
        } catch (FrameParseException e) {
            assertEquals("Unknown frame type", e.getMessage());
        }
        try {
            // Encoding 1 is followed by 0x12 0x34, which is neither BOM order.
            editor("bom.mp3", Phone.concat(Phone.tag(3, 0, new byte[][] {
                Phone.frame(3, "TIT2", new byte[] { 1, 0x12, 0x34, 'a', 0 }) }), Phone.audio()));
            fail("bad byte order mark");
        } catch (BrowserException e) {
            assertEquals("Unrecognized UTF-16 BOM", e.getMessage());
        }
        byte[] beyond = Phone.tag(3, 0, new byte[][] { Phone.text(3, "TIT2", "x") });
        // The size field is overwritten with 100000, far more than the file holds.
        System.arraycopy(Phone.synchsafe(100000), 0, beyond, 6, 4);
        try {
            editor("beyond.mp3", Phone.concat(beyond, Phone.audio()));
            fail("tag size beyond the file");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Tag size 100000"));
        }
        // A major version 2 header wrapping v2.3 frames is not taken as an ID3v2 tag, and no error
        // is raised.
        byte[] v22 = Phone.tag(2, 0, new byte[][] { Phone.text(3, "TIT2", "x") });
        assertFalse(editor("v22.mp3", Phone.concat(v22, Phone.audio())).hasId3v2());
    }
}
