/*
 * Reads the ID3v1 and ID3v2 tags of one audio file through the file connection API and writes an
 * edited tag back. readFile parses on a separate thread: run opens the file, readId3v2 looks for a
 * header at offset 0 or a footer near the end, and readId3v1 then skips to the last 128 bytes,
 * with position counting the bytes taken from the shared stream. Errors from that thread are kept
 * in fields and rethrown after the join. getTag hands out one cached tag, which save renders,
 * writes on a worker thread and follows with a fresh read.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Id3Editor implements Runnable {
    /**
     * File URL passed to Connector.open for every read and write; the temporary file is this URL
     * plus ".temp".
     */
    private String path;
    /**
     * Open only while run executes; the finally block there closes it and sets it back to null.
     */
    private DataInputStream input;

    /**
     * Length taken at the last read, cast to int; every skip distance is computed from it.
     */
    private int fileSize;
    /**
     * Bytes consumed from input so far, kept in step by every read method so that skip distances
     * land on the right offsets; readId3v1 restarts it at zero to count inside the 128-byte tag.
     */
    private int position = 0;

    /**
     * Set on the loader thread and rethrown by readFile after the join.
     */
    private IOException readError;
    /**
     * Cleared before each save and rethrown once the worker and the reread have finished.
     */
    private IOException writeError;
    /**
     * Kept apart from readError so the ID3v1 scan still runs after an ID3v2 parse failure.
     */
    private FrameParseException v2ParseError;
    private BrowserException utf16Error;

    /**
     * Fields of the trailing 128-byte tag, or null if none was found or it has been truncated
     * away.
     */
    private GenreTable id3v1Tag = null;
    /**
     * Tag as parsed from the file; its size is the on-disk length used to fit, skip or pad a
     * rewrite.
     */
    private ID3v2Tag id3v2Tag = null;
    /**
     * The editable tag handed out by getTag; it stays cached until clearTag.
     */
    private ID3v2Tag mergedTag = null;

    /**
     * Absolute tag offsets, -1 when absent; id3v2Offset is 0 for a leading tag and larger for one
     * found through its footer.
     */
    private int id3v1Offset = -1;
    private int id3v2Offset = -1;

    /**
     * Parses the file at once, so read and parse failures surface from the constructor.
     */
    public Id3Editor(String path) throws IOException, FrameParseException,
            BrowserException {
        this.path = path;

        readFile();
    }

    /**
     * Resets the parse state, runs run on a new thread and waits for it, then rethrows the first
     * stored error, checking I/O before ID3v2 parsing before the utf16Error field. An interrupt
     * during the join is only printed and the checks still run.
     */
    private void readFile() throws IOException, FrameParseException,
            BrowserException {
        id3v1Tag = null;
        id3v2Tag = null;
        position = 0;
        id3v1Offset = -1;
        id3v2Offset = -1;

        Thread loader = new Thread(this);
        loader.start();

        try {
            loader.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (readError != null)
            throw readError;

        if (v2ParseError != null)
            throw v2ParseError;

        if (utf16Error != null)
            throw utf16Error;

        System.out.println("Finished reading file");
    }

    /**
     * Opens the file read-only and reads both tags from one stream in this order, since readId3v1
     * skips forward from wherever readId3v2 left the stream.
     */
    public final void run() {
        FileConnection file = null;

        try {
            file = (FileConnection) Connector.open(path, Connector.READ);
            fileSize = (int) file.fileSize();
            input = file.openDataInputStream();

            // ID3v2 parse errors are caught here so the ID3v1 tag is still read; an IOException
            // skips both and lands in readError.
            try {
                readId3v2();
            } catch (FrameParseException e) {
                v2ParseError = e;
            } catch (BrowserException e) {
                utf16Error = e;
            }

            readId3v1();
        } catch (IOException e) {
            readError = e;
        } finally {
            try {
                if (input != null)
                    input.close();
                input = null;
                if (file != null)
                    file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads an ID3v2 header and body into id3v2Tag. The header is looked for at offset 0, then
     * through a footer at 138 bytes from the end (a footer followed by an ID3v1 tag) or at 10
     * bytes from the end. An unsupported version or a non-zero revision returns without a tag.
     */
    private void readId3v2() throws IOException, FrameParseException,
            BrowserException {
        byte[] buffer = new byte[3];

        position += 3;
        input.read(buffer);
        String currStr = new String(buffer);
        System.out.println("String at zero offset: " + currStr);

        if ( !currStr.equals("ID3")) {
            System.out.println("No ID3v2 tag found at the beginning of the file");
            // Looking near the end needs mark and reset to come back to offset 3; without them
            // only a leading tag can be found.
            if (input.markSupported() == false)
                return;
            // Look for an appended tag's footer, before or after an ID3v1 tag
            input.mark(fileSize - position);
            // Lands on fileSize - 138, where a 10-byte footer would start if a 128-byte ID3v1 tag
            // follows it; with fileSize 10000 and position 3 this skips 9859 bytes to offset 9862.
            int skipped = fileSize - position - 10 - 128;
            input.skipBytes(skipped);
            input.read(buffer);
            currStr = new String(buffer);
            System.out.println("String at offset " + (10 + 128) + " from the end: " + currStr);
            int tagOffset;
            if ( !currStr.equals("3DI")) {
                // After the three bytes just read, 125 more reach fileSize - 10, a footer that
                // ends the file.
                input.skipBytes(128 - 3);
                input.read(buffer);
                currStr = new String(buffer);
                System.out.println("String at offset " + 10 + " from the end: " + currStr);
                if ( !currStr.equals("3DI")) {
                    // Rewinds to offset 3, which matches position, so readId3v1 skips from a known
                    // place.
                    input.reset();
                    return;
                }
                // tagOffset is where the footer starts.
                tagOffset = fileSize - 10;
            } else {
                tagOffset = fileSize - 128 - 10;
            }
            // The footer repeats the header layout after "3DI": version, revision, flags, then
            // size, so the same checks apply.
            byte v = input.readByte();
            if ( !ArrayUtil.containsByte(v, ID3v2Tag.supportedVersions)) {
                System.out.println("Unsupported tag version");
                input.reset();
                return;
            }
            byte rev = input.readByte();
            if (rev != 0) {
                input.reset();
                return;
            }
            // Skips the flags byte; only the size is needed to find the header.
            input.skipBytes(1);
            int size = ID3v2Tag.readSynchsafeInt(input);
            input.reset();
            // The size excludes the 10-byte header and footer, so the header starts size + 10
            // before the footer: a footer at 9990 with size 500 puts it at 9480, this skips 9477
            // bytes from offset 3, and position becomes 9483 after the next three bytes.
            skipped = tagOffset - size - 10 - position;
            input.skipBytes(skipped);
            position += skipped + 3;
            input.read(buffer);
            currStr = new String(buffer);
            id3v2Offset = tagOffset - size - 10;
            System.out.println("String at offset " + id3v2Offset + " : "
                               + currStr);
            // A footer whose size does not lead back to an "ID3" header is ignored, leaving no
            // ID3v2 tag.
            if ( !currStr.equals("ID3")) {
                id3v2Offset = -1;
                System.out.println("ID3v2 tag not found");
                return;
            }
        } else
            id3v2Offset = 0;
        position += 1;

        byte version = input.readByte();
        System.out.println("Tag version: ID3v2." + version);

        // An unsupported version leaves id3v2Tag null, so the file is treated as having no ID3v2
        // tag.
        if ( !ArrayUtil.containsByte(version, ID3v2Tag.supportedVersions))
            return;
        position += 1;

        byte revision = input.readByte();
        // Only revision 0 is accepted.
        if (revision != 0)
            return;
        System.out.println("Reading flags:");
        position += 1;

        byte flags = input.readByte();
        boolean unsynchronised = (flags & 0x80) != 0;
        boolean extendedHeader = (flags & 0x40) != 0;
        boolean experimental = (flags & 0x20) != 0;
        boolean footerPresent = (flags & 0x10) != 0;

        if (unsynchronised) {
            System.out.print("u");
        } else {
            System.out.print("-");
        }
        if (extendedHeader) {
            System.out.print("h");
        } else {
            System.out.print("-");
        }
        if (experimental) {
            System.out.print("e");
        } else {
            System.out.print("-");
        }
        if (footerPresent) {
            System.out.println("f");
        } else {
            System.out.println("-");
        }
        position += 4;

        int dataSize = ID3v2Tag.readSynchsafeInt(input);
        // Rejects a size running past the end of the file, such as a 9000-byte body with only 8000
        // bytes left, before the buffer is allocated.
        if (dataSize < 0 || dataSize > fileSize - position)
            throw new IOException("Tag size " + dataSize + " exceeds file size");
        byte[] tagData = new byte[dataSize];
        System.out.println("Data size: " + dataSize);
        input.readFully(tagData);
        position += dataSize;

        // Footer bytes, when flagged, count in the tag size but are left unread; readId3v1 skips
        // past them.
        int footerSize = footerPresent ? 10 : 0;

        // The size passed on is the whole on-disk tag: header, body and any footer, e.g. 10 + 2038
        // + 0 = 2048.
        this.id3v2Tag = new ID3v2Tag(version, unsynchronised, extendedHeader,
                experimental, tagData, dataSize + 10 + footerSize,
                footerPresent);
    }

    /**
     * Parses the 128-byte ID3v1 tag: "TAG", 30-byte title, artist and album, a 4-byte year, a
     * 30-byte comment whose last two bytes may hold a zero and a track number, and one genre byte.
     */
    private void readId3v1() throws IOException {
        System.out.println("Searching for ID3v1 tag");

        // Skips from the current stream position to fileSize - 128; position then restarts at 0 so
        // logged offsets are relative to the tag.
        int skipped = fileSize - position - 128;
        input.skipBytes(skipped);
        position = 0;
        byte[] buffer = new byte[3];

        // A stream ending here records no tag.
        if (input.read(buffer) == -1)
            return;
        String currStr = new String(buffer);
        System.out.println("String at zero offset: " + currStr);

        if ( !currStr.equals("TAG")) {
            System.out.println("No valid ID3v1 tag found");
            return;
        }
        this.position += 3;
        id3v1Offset = fileSize - 128;
        System.out.println("ID3v1 tag found at offset: " + id3v1Offset);

        final int TITLE_LENGTH = 30;
        final int ARTIST_LENGTH = 30;
        final int ALBUM_LENGTH = 30;
        final int YEAR_LENGTH = 4;
        final int COMMENT_LENGTH = 28;
        final int V1_COMMENT_MARKER = 0;

        String title = readField(TITLE_LENGTH, "title", true);
        String artist = readField(ARTIST_LENGTH, "artist", true);
        String album = readField(ALBUM_LENGTH, "album", true);
        String year = readField(YEAR_LENGTH, "year", true);

        // Only 28 comment bytes are read as text; the last two are decided below.
        StringBuffer commentBuilder = new StringBuffer(readField(
                COMMENT_LENGTH, "comment (w/o last two chars)", true));

        byte track = -1;

        // A zero byte here means the following byte holds the track number
        char firstDelimiter = readChar(true);
        // With a non-zero first byte both bytes belong to the comment, a zero second byte being
        // dropped; either way 30 bytes are read.
        if (firstDelimiter != V1_COMMENT_MARKER) {
            commentBuilder.append(firstDelimiter);
            char secondDelimiter = readChar(true);

            if (secondDelimiter != V1_COMMENT_MARKER)
                commentBuilder.append(secondDelimiter);
        } else {
            // A track byte of zero means no track, leaving -1.
            int trackByte = input.readUnsignedByte();
            ++this.position;

            if (trackByte != V1_COMMENT_MARKER)
                track = (byte) trackByte;
            System.out.println("Track number at offset " + position + ": "
                    + track);
        }
        // Only the comment is trimmed; the other fields keep any padding spaces.
        String comment = commentBuilder.toString().trim();

        byte genre = (byte) input.readUnsignedByte();
        ++this.position;
        System.out.println("Genre at offset " + position + ": " + genre);

        this.id3v1Tag = new GenreTable(title, artist, album, year, comment, track, genre);
    }

    /**
     * Reads up to fieldLength bytes as chars and stops at the first zero, skipping the rest of the
     * field so the next one starts aligned. A 30-byte title "Abc" followed by zeros reads four
     * bytes, the zero included, and skips 26. An empty field gives "", never null.
     */
    private String readField(int fieldLength, String name, boolean handleCyrillic) throws IOException {
        System.out.print("Reading " + name + " at offset " + position + ": ");
        char c;
        StringBuffer strBuf = new StringBuffer();
        String value = null;
        for (int i = 0; i < fieldLength; i++) {
            c = readChar(handleCyrillic);
            if (c == '\0') {
                input.skipBytes(fieldLength - i - 1);
                this.position += fieldLength - i - 1;
                break;
            }
            strBuf.append(c);
        }
        if (strBuf.length() != 0) {
            value = strBuf.toString();
            System.out.println(value);
        }
        else {
            value = "";
            System.out.println("n/a");
        }
        return value;
    }

    /**
     * Counts one byte in position and widens it to a char, through CyrillicByteReader.mapByte when
     * handleCyrillic is set; every caller here passes true.
     */
    private char readChar(boolean handleCyrillic) throws IOException {
        position++;
        if (handleCyrillic)
            return (char) CyrillicByteReader.mapByte(input.readUnsignedByte());
        return (char) input.readUnsignedByte();
    }

    /**
     * Fills a new tag from the ID3v1 fields, adding a frame only for a field not blank after
     * trimming, and a track only when one was stored; the frames keep the fields untrimmed.
     * Without an ID3v1 tag nothing is built.
     */
    private void buildTag() {
        if (id3v1Tag == null)
            return;
        mergedTag = new ID3v2Tag();

        if (id3v1Tag.track != -1)
            mergedTag.addFrame(new TextFrame("TRCK", String.valueOf(id3v1Tag.track)));
        if ( !id3v1Tag.title.trim().equals(""))
            mergedTag.addFrame(new TextFrame("TIT2", id3v1Tag.title));
        if ( !id3v1Tag.artist.trim().equals(""))
            mergedTag.addFrame(new TextFrame("TPE1", id3v1Tag.artist));
        if ( !id3v1Tag.album.trim().equals(""))
            mergedTag.addFrame(new TextFrame("TALB", id3v1Tag.album));
        if ( !id3v1Tag.year.trim().equals(""))
            mergedTag.addFrame(new TextFrame("TDRL", id3v1Tag.year));
        if ( !id3v1Tag.getGenreName().trim().equals(""))
            mergedTag.addFrame(new TextFrame("TCON", id3v1Tag.getGenreName()));
        if ( !id3v1Tag.comment.trim().equals(""))
            mergedTag.addFrame(new CommentFrame("eng", null, id3v1Tag.comment));
    }

    /**
     * On first use, prefers the parsed ID3v2 tag converted by toVersion4, then one built from
     * ID3v1, then an empty tag. Later calls return the same object, so edits made to it are what
     * save writes.
     */
    public final ID3v2Tag getTag() {
        if (mergedTag == null)
            if (id3v2Tag != null)
                mergedTag = id3v2Tag.toVersion4();
            else if (id3v1Tag != null)
                buildTag();
            else
                mergedTag = new ID3v2Tag();
        return mergedTag;
    }

    /**
     * Drops the cached tag so the next getTag rebuilds it from the tags read last.
     */
    public final void clearTag() {
        mergedTag = null;
    }

    /**
     * Text after the last '/', or the whole path when there is none.
     */
    public final String getFileName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Stamps the cached tag with a TDTG frame holding the current time, writes it on a worker
     * thread and waits, then rereads the file. A reread error is only printed; a write error is
     * rethrown after the reread.
     */
    public final void save() throws IOException {
        if (mergedTag == null)
            mergedTag = getTag();
        mergedTag.addFrame(new TextFrame("TDTG", TimestampFormatter.format(System.currentTimeMillis())));

        Runnable toRun = new Runnable() {
            public final void run() {
                FileConnection toWrite = null;
                FileConnection temp = null;

                try {
                    toWrite = (FileConnection) Connector.open(path, Connector.READ_WRITE);
                    byte[] tagData = mergedTag.render();

                    OutputStream out = null;

                    // Adds the 10-byte header written below in front of the rendered frames.
                    int tagSize = tagData.length + 10;

                    // Without an ID3v2 tag, the new tag goes into path.temp and the original file
                    // is appended after it.
                    if (id3v2Tag == null) {
                        temp = (FileConnection) Connector.open(path + ".temp");
                        if (temp.exists()) {
                            temp.delete();
                        }
                        temp.create();
                        out = temp.openOutputStream();
                    } else {
                        // The old tag is overwritten in place only when the new one fits inside
                        // it, sits at offset 0 and is neither compressed nor unsynchronised;
                        // otherwise both old tags are removed and the file is rebuilt through
                        // path.temp.
                        if (tagSize > id3v2Tag.size || ID3v2Tag.isCompressed()
                                || id3v2Offset != 0
                                || id3v2Tag.unsynchronised) {
                            // ID3v1 is cut first, at its original offset; removeId3v2 then moves
                            // the rest of the file down.
                            truncateId3v1(toWrite);
                            removeId3v2(toWrite);

                            temp = (FileConnection) Connector.open(path + ".temp");
                            if (temp.exists()) {
                                temp.delete();
                            }
                            temp.create();

                            out = temp.openOutputStream();
                        } else {
                            // The new tag fits into the old one: overwrite it in place
                            int paddingSize = id3v2Tag.realTagSize;
                            // Overwrites the first realTagSize bytes with zeros before a second
                            // stream writes the new tag over them from offset 0.
                            OutputStream out1 = toWrite.openOutputStream();
                            for (int j = 0; j < paddingSize; j++) {
                                out1.write(0);
                            }

                            out1.close();
                            out = toWrite.openOutputStream();
                        }
                    }
                    int paddedSize;
                    // In place, padding makes the new tag exactly as long as the old one: old size
                    // 2048 and tagSize 1500 give 548. A rebuilt file gets 512 to 1023 bytes,
                    // bringing the total to a multiple of 512: tagSize 1500 leaves 476 over 512
                    // and gets 548, tagSize 1024 gets 512.
                    if (temp == null)
                        paddedSize = id3v2Tag.size - tagSize;
                    else
                        paddedSize = tagSize % 512 == 0 ? 512 : 1024
                                - (tagSize % 512);
                    // Header: "ID3", the tag's version byte, revision 0 and flags 0, so the
                    // written tag claims no unsynchronisation, extended header or footer.
                    out.write("ID3".getBytes());
                    out.write(mergedTag.version);
                    out.write(0);
                    out.write(0);

                    // The stored size excludes the 10-byte header: frames plus padding.
                    ID3v2Tag.writeSynchsafeInt(tagData.length + paddedSize, out);

                    out.write(tagData);

                    for (int i = 0; i < paddedSize; i++) {
                        out.write(0);
                    }
                    out.close();
                    // Any ID3v1 tag is cut from the original here, so it is neither kept in place
                    // nor copied behind a new tag.
                    truncateId3v1(toWrite);

                    if (temp != null) {
                        // Appends the original file after the new tag, then deletes the original
                        // and renames path.temp to path by dropping its last extension.
                        copyStream(toWrite, 0, (int) toWrite.fileSize(), temp, tagSize + paddedSize);
                        toWrite.delete();
                        temp.rename(temp.getName().substring(0, temp.getName().lastIndexOf('.')));
                        temp.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    writeError = e;
                } finally {
                    try {
                        if (temp != null)
                            temp.close();
                        toWrite.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Cleared so an error from an earlier save is not rethrown.
        writeError = null;
        Thread worker = new Thread(toRun);
        worker.start();

        try {
            worker.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Rereads so id3v1Tag, id3v2Tag and the offsets describe the file now on disk; mergedTag
        // is kept.
        try {
            readFile();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BrowserException e) {
            e.printStackTrace();
        } catch (FrameParseException e) {
            e.printStackTrace();
        }

        if (writeError != null)
            throw writeError;
    }

    /**
     * Removes the ID3v1 tag, the ID3v2 tag or both on a worker thread and waits; errors are only
     * printed. The helpers clear the in-memory tag fields, but the file is not reread.
     */
    public final void strip(final boolean truncateV1, final boolean removeV2) {
        if ( !truncateV1 && !removeV2)
            return;

        Runnable toRun = new Runnable() {
            public final void run() {
                FileConnection toWrite = null;
                try {
                    toWrite = (FileConnection) Connector.open(path, Connector.READ_WRITE);

                    if (truncateV1)
                        truncateId3v1(toWrite);

                    if (removeV2)
                        removeId3v2(toWrite);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        toWrite.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        Thread stripper = new Thread(toRun);
        stripper.start();

        try {
            stripper.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts the file at id3v1Offset, dropping the tag and anything after it, and forgets the tag so
     * a second call does nothing.
     */
    private void truncateId3v1(FileConnection toWrite) throws IOException {
        if (id3v1Tag == null)
            return;
        toWrite.truncate(id3v1Offset);
        id3v1Tag = null;
    }

    /**
     * Rebuilds the file in a sibling .temp file from the bytes before and after the tag, deletes
     * the original and renames the copy into its place. id3v1Offset then moves down by the tag
     * size so a later truncateId3v1 still hits the tag: a 2048-byte tag at offset 0 moves an ID3v1
     * tag from 10000 to 7952.
     */
    private void removeId3v2(FileConnection toWrite) throws IOException {
        if (id3v2Tag == null)
            return;
        int tillTag = 0;
        int after = 0;
        int readLength = 0;
        int skip = 0;

        FileConnection temp = (FileConnection) Connector.open(toWrite.getURL() + ".temp");
        try {
            if (temp.exists()) {
                temp.delete();
            }
            temp.create();

            // Only a tag not at offset 0 has leading bytes to keep; the tag's own bytes are never
            // copied.
            if (id3v2Offset != 0) {
                tillTag = id3v2Offset;
                skip += tillTag;
                copyStream(toWrite, 0, tillTag, temp, 0);
            }
            readLength += tillTag;
            after = skip + id3v2Tag.size;

            // Bytes from the end of the tag to the end of the file, written right after the kept
            // leading bytes.
            int leftToRead = (int) toWrite.fileSize() - after;
            if (leftToRead != 0) {
                copyStream(toWrite, after, leftToRead, temp, readLength);
            }
            toWrite.delete();
            // Drops ".temp" from the name.
            temp.rename(temp.getName().substring(0, temp.getName().lastIndexOf('.')));
        } finally {
            temp.close();
        }

        id3v1Offset -= id3v2Tag.size;
        id3v2Tag = null;
    }

    /**
     * Copies up to lengthLimit bytes, starting at offset skip in source, to offset writeDelta in
     * destination, in chunks of at most 256 KiB, stopping early if the source ends. The limit is
     * capped at the source's size.
     */
    private static void copyStream(FileConnection source, int skip,
            int lengthLimit, FileConnection destination, int writeDelta)
            throws IOException {
        int leftToRead = source.fileSize() > lengthLimit ? lengthLimit
                : (int) source.fileSize();
        InputStream in = source.openInputStream();
        OutputStream out = null;
        try {
            out = destination.openOutputStream(writeDelta);
            if (skip != 0)
                in.skip(skip);
            while (leftToRead > 0) {
                byte[] b = new byte[leftToRead > 256 * 1024 ? 256 * 1024
                        : leftToRead];
                int read = in.read(b);
                if (read == -1)
                    break;
                leftToRead -= read;
                out.write(b, 0, read);
                out.flush();
                // Each loop allocates a fresh buffer of up to 256 KiB, and a collection is
                // requested once it is written.
                System.gc();
            }
        } finally {
            in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * True while a parsed ID3v1 tag is held; truncation clears it.
     */
    public final boolean hasId3v1() {
        if (id3v1Tag != null)
            return true;
        return false;
    }

    public final boolean hasId3v2() {
        if (id3v2Tag != null)
            return true;
        return false;
    }
}
