import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;

public final class CyrillicByteReader extends Reader {
    public ByteArrayInputStream input;
    
    public final int read() {
        int b = input.read();
        if (b == -1)
            return -1;
        b = mapByte(b);
        return b;
    }
    
    public final int read(char[] c) {
        return read(c, 0, c.length);
    }
    
    public final int read(char[] c, int offset, int length) {
        int count = 0;
        for (int i = offset; i < offset + length; i++) {
            int b = read();
            if (b == -1) {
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
    
    public static int mapByte(int b) {
        if (b >= 0xC0)
            return b - 0xC0 + 0x410;
        return b;
    }
}
