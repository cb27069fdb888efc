/*
 * Represents one ID3v2 frame and decodes its payload. createFrame checks the id against the
 * version's id lists and hands T-prefixed, COMM, APIC and USLT ids to their frame types; any other
 * id becomes a plain ID3Frame whose remaining bytes are copied into rawData. The parsing
 * constructor decodes the version-specific flag bytes, undoes unsynchronisation and skips the
 * group byte and data length indicator, which leaves dataStream at the frame content. readEncoding
 * and readText then consume that shared stream in sequence, so they must be called in the order
 * the fields appear in the payload.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ID3Frame
{
	/**
	 * Ids valid in both v2.3 and v2.4. createFrame accepts an id outside this list only if the
	 * version-specific list contains it.
	 */
	public static final String FRAME_IDS[] = {
		"AENC", "APIC", "COMM", "COMR", "ENCR",
		"ETCO", "GEOB", "GRID", "LINK", "MCDI",
		"MLLT", "OWNE", "PRIV", "PCNT", "POPM",
		"POSS", "RBUF", "RVRB", "SYLT", "SYTC",
		"TALB", "TBPM", "TCOM", "TCON", "TCOP",
		"TDLY", "TENC", "TEXT", "TFLT", "TIME",
		"TIT1", "TIT2", "TIT3", "TKEY", "TLAN",
		"TLEN", "TMED", "TOAL", "TOFN", "TOLY",
		"TOPE", "TOWN", "TPE1", "TPE2", "TPE3",
		"TPE4", "TPOS", "TPUB", "TRCK", "TRSN",
		"TRSO", "TSRC", "TSSE", "TXXX", "UFID",
		"USER", "USLT", "WCOM", "WCOP", "WOAF",
		"WOAR", "WOAS", "WORS", "WPAY", "WPUB",
		"WXXX"
	};
	public static final String V23_ONLY_IDS[] = {
		"EQUA", "IPLS", "RVAD", "TDAT", "TIME",
		"TORY", "TRDA", "TSIZ", "TYER"
	};
	public static final String V24_ONLY_IDS[] = {
		"ASPI", "EQU2", "RVA2", "SEEK", "SIGN",
		"TDEN", "TDOR", "TDRC", "TDRL", "TDTG",
		"TIPL", "TMCL", "TMOO", "TPRO", "TSOA",
		"TSOP", "TSOT", "TSST"
	};
	/**
	 * A frame with one of these ids counts as known when it is neither compressed nor encrypted.
	 */
	public static final String SIMPLE_FRAME_IDS[] = {
		"TALB", "TCOP", "TCON", "TIT2", "TYER",
		"TPE1", "TPE2", "TPE4", "TSSE", "TRCK",
		"TXXX", "TDRL", "TDTG", "COMM", "APIC",
		"SEEK", "USLT"
	};
	public static final String upgradableIds[] = {
		"TALB", "TCOP", "TCON", "TIT2", "TPE1",
		"TPE2", "TPE4", "TSSE", "TRCK", "TDRL",
		"TDTG"
	};
	public static char terminator = '\0';
	/**
	 * Indexed by the ID3 text encoding byte, 0 to 3; see readEncoding.
	 */
	public static final String ENCODING_NAMES[] = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
	/**
	 * Byte order marks stored as unsigned values, matching the ints returned by InputStream.read.
	 */
	public static final int BOM_LE[] = { 255, 254 };
	public static final int BOM_BE[] = { 254, 255 };
	private static final int BOM_NONE[] = { 0, 0 };
	public String frameId;
	public byte version;
	public boolean discardOnTagAlter;
	public boolean discardOnFileAlter;
	boolean readOnly;
	private boolean compressed;
	private boolean encrypted;
	private boolean grouped;
	private boolean unsynchronised;
	private boolean hasDataLength;
	/**
	 * Shared read cursor over the decoded payload; every read method advances it.
	 */
	public ByteArrayInputStream dataStream;
	/**
	 * Set only by readRawData.
	 */
	private byte rawData[];
	public boolean known;

	public static ID3Frame createFrame(byte version, String id, byte payload[], boolean isUsync, int statusFlags, int encodingFlags)
	throws FrameParseException, IOException, BrowserException
	{

		// Unknown ids are rejected for v2.3 and v2.4 unless listed for that version; any other
		// version accepts every id.
		if( !ArrayUtil.containsIgnoreCase(id, FRAME_IDS) )
			switch(version)
			{
			case 3:
				if( !ArrayUtil.containsIgnoreCase(id, V23_ONLY_IDS) )
					throw new FrameParseException("Unknown frame type");
				break;

			case 4:
				if( !ArrayUtil.containsIgnoreCase(id, V24_ONLY_IDS) )
					throw new FrameParseException("Unknown frame type");
				break;

			default:
				break;
			}
		// Any T-prefixed id, TXXX included, goes to TextFrame, and this check runs before the
		// exact-id cases.
		if( id.charAt(0) == 'T' )
			return new TextFrame(version, id, payload, isUsync, statusFlags, encodingFlags);
		if( id.equals("COMM") )
			return new CommentFrame(version, id, payload, isUsync, statusFlags, encodingFlags);
		if( id.equals("APIC") )
			return new AttachedPictureFrame(version, id, payload, isUsync, statusFlags, encodingFlags);
		if( id.equals("USLT") )
			return new LyricsFrame(version, id, payload, isUsync, statusFlags, encodingFlags);
		ID3Frame frame = new ID3Frame(version, id, payload, isUsync, statusFlags, encodingFlags);
		// Generic frames keep their bytes uninterpreted.
		frame.readRawData();
		return frame;

	}

	public void readRawData()
	throws IOException, FrameParseException, BrowserException
	{
		// available() on a ByteArrayInputStream is the number of unread bytes, so rawData holds
		// only the content after the skipped group byte and length indicator.
		rawData = new byte[dataStream.available()];
		dataStream.read(rawData);

		System.out.println("Finished parsing frame");

	}

	public ID3Frame(byte version, String id, byte payload[], boolean isUsync, int statusFlags, int encodingFlags)
	throws IOException
	{
		frameId = id;
		this.version = version;
		// Flags are parsed first because the unsynchronisation and header-byte steps below depend
		// on them.
		parseFlags(statusFlags, encodingFlags);
		known = ArrayUtil.containsIgnoreCase(id, SIMPLE_FRAME_IDS) && !compressed && !encrypted;
		// In v2.4 a tag-wide unsynchronisation flag applies to every frame; v2.3 frames ignore
		// isUsync here.
		if(version == 4)
			unsynchronised = unsynchronised || isUsync;
		if(unsynchronised)
			dataStream = removeUnsynchronisation(payload);
		else
			dataStream = new ByteArrayInputStream(payload);
		// Reads and discards the group identifier byte.
		if(grouped)
			dataStream.read();
		// Reads and discards the data length indicator. Skipping it after the group byte leaves
		// the stream at the content.
		if(hasDataLength)
			ID3v2Tag.readSynchsafeInt(dataStream);
	}

	/**
	 * Builds an empty v2.4 frame for new content, with no flags set and no dataStream.
	 */
	public ID3Frame(String id)
	{
		System.out.println("Frame ID: " + id);
		if(id == null)
		{
			throw new NullPointerException("Frame ID cannot be null");
		} else
		{
			version = 4;
			frameId = id;
			known = true;
			parseFlags(0, 0);
		}
	}

	/**
	 * Maps the raw header flag bytes to fields. v2.4 moves the status bits one place right and
	 * renumbers the format bits. For example, encodingFlags 0x03 sets unsynchronised and
	 * hasDataLength in v2.4 but sets nothing in v2.3. Other versions leave every flag false.
	 */
	private void parseFlags(int statusFlags, int encodingFlags)
	{
		switch(version)
		{
		case 3:
			discardOnTagAlter = (statusFlags & 0x80) != 0;
			discardOnFileAlter = (statusFlags & 0x40) != 0;
			readOnly = (statusFlags & 0x20) != 0;
			// Logs the flags as letters, with a dash for each clear one, for example "t-r".
			System.out.print("Status flags: ");
			if(discardOnTagAlter)
				System.out.print("t");
			else
				System.out.print("-");
			if(discardOnFileAlter)
				System.out.print("f");
			else
				System.out.print("-");
			if(readOnly)
				System.out.println("r");
			else
				System.out.println("-");
			compressed = (encodingFlags & 0x80) != 0;
			encrypted = (encodingFlags & 0x40) != 0;
			grouped = (encodingFlags & 0x20) != 0;
			System.out.print("Encoding flags: ");
			if(compressed)
				System.out.print("c");
			else
				System.out.print("-");
			if(encrypted)
				System.out.print("e");
			else
				System.out.print("-");
			if(grouped)
				System.out.println("g");
			else
				System.out.println("-");
			unsynchronised = false;
			hasDataLength = false;
			break;

		case 4:
			discardOnTagAlter = (statusFlags & 0x40) != 0;
			discardOnFileAlter = (statusFlags & 0x20) != 0;
			readOnly = (statusFlags & 0x10) != 0;
			System.out.print("Status flags: ");
			if(discardOnTagAlter)
				System.out.print("t");
			else
				System.out.print("-");
			if(discardOnFileAlter)
				System.out.print("f");
			else
				System.out.print("-");
			if(readOnly)
				System.out.println("r");
			else
				System.out.println("-");
			grouped = (encodingFlags & 0x40) != 0;
			compressed = (encodingFlags & 8) != 0;
			encrypted = (encodingFlags & 4) != 0;
			unsynchronised = unsynchronised || (encodingFlags & 2) != 0;
			hasDataLength = (encodingFlags & 1) != 0;
			System.out.print("Encoding flags: ");
			if(grouped)
				System.out.print("g");
			else
				System.out.print("-");
			if(compressed)
				System.out.print("c");
			else
				System.out.print("-");
			if(encrypted)
				System.out.print("e");
			else
				System.out.print("-");
			if(unsynchronised)
				System.out.print("u");
			else
				System.out.print("-");
			if(hasDataLength)
				System.out.println("d");
			else
				System.out.println("-");
			break;

		default:
			break;
		}
	}

	/**
	 * Undoes ID3 unsynchronisation by dropping a zero byte that directly follows 0xFF. For
	 * example, FF 00 E0 becomes FF E0, and FF 00 00 becomes FF 00, because only the first zero
	 * after the 0xFF is removed.
	 */
	private static ByteArrayInputStream removeUnsynchronisation(byte input[])
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int lastOut = -1;
		for(int i = 0; i < input.length; i++)
			if(i != lastOut || input[i] != 0)
			{
				if(input[i] == -1)
					lastOut = i + 1;
				output.write(input, i, 1);
			}

		return new ByteArrayInputStream(output.toByteArray());
	}

	/**
	 * Returns 0 for two zero bytes, 1 for FF FE (little-endian) and 2 for FE FF (big-endian); any
	 * other pair throws.
	 */
	private static byte parseBom(int bom[])
	throws BrowserException
	{
		if(bom.length != 2)
			throw new IllegalArgumentException("BOM for UTF-16 must be 2 bytes length");
		if(IntArrays.sameContents(bom, BOM_NONE))
			return 0;
		if(IntArrays.sameContents(bom, BOM_LE))
			return 1;
		if(IntArrays.sameContents(bom, BOM_BE))
			return 2;
		else
			throw new BrowserException("Unrecognized UTF-16 BOM");
	}

	/**
	 * Reads from the current position to the end of the stream, or up to and including the first
	 * zero character when stopAtNull is set, so the next call starts after the terminator. The
	 * result is trimmed, so surrounding spaces are lost. An unrecognised encoding name yields an
	 * empty string.
	 */
	public final String readText(String enc, boolean stopAtNull)
	throws IOException, BrowserException
	{
		StringBuffer result = new StringBuffer();
		if(enc.equals(ENCODING_NAMES[0]))
		{
			int b;
			while((b = dataStream.read()) != -1)
			{
				if(stopAtNull && b == 0)
					break;
				// ISO-8859-1 bytes are passed through CyrillicByteReader.mapByte instead of being
				// used directly as character codes.
				result.append((char)CyrillicByteReader.mapByte(b));
			}
		} else
		if(enc.equals(ENCODING_NAMES[1]) || enc.equals(ENCODING_NAMES[2]))
		{
			boolean littleEndian = false;
			// Only plain UTF-16 carries a BOM; UTF-16BE is read big-endian with none.
			if(enc.equals(ENCODING_NAMES[1]))
			{
				int bomBytes[] = new int[2];
				bomBytes[0] = dataStream.read();
				bomBytes[1] = dataStream.read();
				// Text cut off before its BOM, or with an all-zero BOM, is returned as empty.
				if(bomBytes[0] == -1 || bomBytes[1] == -1)
					return "";
				switch(parseBom(bomBytes))
				{
				case 0:
					return "";

				case 1:
					littleEndian = true;
					break;

				case 2:
					littleEndian = false;
					break;
				}
			}
			UnicodeReader ur = new UnicodeReader(dataStream, littleEndian);
			int b;
			while((b = ur.read()) != -1)
			{
				if(stopAtNull && b == 0)
					break;
				result.append((char)b);
			}
		} else
		if(enc.equals(ENCODING_NAMES[3]))
		{
			InputStreamReader reader = new InputStreamReader(dataStream, enc);
			int b;
			while((b = reader.read()) != -1)
			{
				if(stopAtNull && b == 0)
					break;
				result.append((char)b);
			}
		}
		return result.toString().trim();
	}

	public static void writeBom(int bom[], OutputStream output)
	throws IOException
	{
		// OutputStream.write keeps only the low eight bits of each int.
		output.write(bom[0]);
		output.write(bom[1]);
	}

	public final String readEncoding()
	throws FrameParseException
	{

		// Consumes the encoding byte. Values 0 and 1 are valid in any version, while 2 and 3 are
		// valid only in v2.4. In a v2.3 frame, byte 2 falls through to case 3, fails that check
		// too and reaches the exception. End of stream (-1) also throws.
		switch (dataStream.read())
		{
		case 0:
			return ENCODING_NAMES[0];
		case 1:
			return ENCODING_NAMES[1];
		case 2:
			if(version == 4)
				return ENCODING_NAMES[2];
		case 3:
			if(version == 4)
				return ENCODING_NAMES[3];
			break;
		default:
			break;
		}
		throw new FrameParseException("Unrecognized encoding");		  
	}

	public byte[] toBytes()
	throws IOException
	{
		// Null unless readRawData has run.
		return rawData;
	}

	public final String getId()
	{
		return frameId;
	}


}
