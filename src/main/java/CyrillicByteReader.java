/*
 * Reader that turns bytes from a ByteArrayInputStream into characters using the windows-1251
 * mapping in mapByte; input must be assigned before reading.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;

public final class CyrillicByteReader extends Reader {
    public ByteArrayInputStream input;
    
    public final int read() {
        int b = input.read();
        if (b == -1)
            return -1;
        return mapByte(b);
    }
    
    public final int read(char[] c) {
        return read(c, 0, c.length);
    }
    
    /**
     * Returns the number of chars stored, or -1 only when the input ends before any char is read;
     * with two bytes left and length 5 it returns 2, then -1 on the next call.
     */
    public final int read(char[] c, int offset, int length) {
        int count = 0;
        for (int i = offset; i < offset + length; i++) {
            int b = read();
            if (b == -1) {
                if (count == 0)
                    count = -1;
                break;
            }
            c[i] = (char)b;
            count++;
        }
        return count;
    }

    public final void close() throws IOException {
        if (input != null)
            input = null;
    }
    
    /** the characters of the Cyrillic code page's (windows-1251) bytes 0x80 to 0xBF */
    private static final String HIGH_CHARS =
        "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
        + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
        + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
        + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

    /**
     * Bytes 0xC0 to 0xFF map linearly to U+0410 to U+044F, e.g. 0xC1 - 0xC0 + 0x410 = 0x411. Bytes
     * 0x80 to 0xBF come from HIGH_CHARS, and lower bytes are returned unchanged.
     */
    public static int mapByte(int b) {
        if (b >= 0xC0)
            return b - 0xC0 + 0x410;
        if (b >= 0x80)
            return HIGH_CHARS.charAt(b - 0x80);
        return b;
    }
}
