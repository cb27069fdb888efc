import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The class extends the <code>Reader</code> for the purpose of
 * reading strings from stream of bytes, interpreting them as UNICODE chars.
 * The difference between this class and a simple reader is that it reads not by
 * bytes but by pairs of bytes.
 */
public final class UnicodeReader extends Reader {

  /** internal binary reader */
  private InputStream inputStream;

  /** current read position */
  public int position = 0;

  /** position of the last mark */
  public int markPosition = 0;

  /** the limit value set at the last mark() call */
  private int markLimit = 0;

  /** stream logic state - whether it is closed or not */
  private boolean closed = false;

  /** indicator for performing byte-swapping */
  private boolean swapBytes;

  /**
   * The only constructor. Wraps the given input stream into a proxy that
   * transforms bytes into one hextet
   *
   * @param inputStream the input byte stream
   * @param swapBytes whether to swap bytes or not in every hextet
   */
  public UnicodeReader(InputStream inputStream, boolean swapBytes) {
    // position counts chars, meaning two-byte units, not bytes.
    this.inputStream = inputStream;
    this.swapBytes = swapBytes;
  }

  /**
   * Reads 2 byte-length unit from the input stream and transforms them to
   * single char
   *
   * @return the char code read from the stream
   */
  public final int read() throws IOException {
    byte[] buf = new byte[2];
    if (inputStream.read(buf, 0, buf.length) == -1) {
      return -1;
    } else {
      // Without swapping the first byte is the high byte. Bytes 0x00 0x41 give 0x0041; with
      // swapBytes, 0x41 0x00 gives the same.
      int c = decodeUnit(buf);
      ++position;
      return c;
    }
  }

  /**
   * Reads a block of hextets into char array
   *
   * @param cBuf the array to write the read chars to
   * @param offset the start position in the char array
   * @param len the amount of chars to read
   * @return the number of read chars
   */
  public final int read(char[] cBuf, int offset, int len) throws IOException {
    int totalRead = 0;

    for (int i = 0; i < len; ++i) {
      int c;
      if ((c = this.read()) == -1) {
        // -1 only when nothing at all was read; otherwise the partial count, as Reader requires.
        if (totalRead == 0)
          totalRead = -1;
        break;
      } else {
        cBuf[offset + i] = (char) c;
        ++totalRead;
      }
    }

    return totalRead;
  }

  /**
   * Skips optional amount of hextets. Hextets are 2 bytes long at least
   *
   * @param n the number of hextets to skip
   * @return the number of skipped bytes
   */
  public final long skip(long n) throws IOException {
    if (closed) {
      throw new IOException("Stream is already closed");
    } else {
      // n chars are 2n bytes; the return value is the byte count reported by the underlying
      // stream.
      position += n;
      return inputStream.skip(n * 2);
    }
  }

  /**
   * @return true if mark and reset are enabled, false otherwise
   */
  public final boolean markSupported() {
    return inputStream.markSupported();
  }

  /**
   * Marks the position in the input stream from which the reading will be
   * continued.
   *
   * @param readAheadLimit non-negative integer value that tells for how many
   *   chars after the mark it stays valid.
   */
  public final void mark(int readAheadLimit) throws IOException {
    if (closed) {
      throw new IOException("Stream is already closed");
    } else {
      markLimit = readAheadLimit;
      markPosition = position;
      // The limit is given in chars and doubled for the byte stream.
      inputStream.mark(readAheadLimit * 2);
    }
  }

  /**
   * Resets the stream to the state at which the last mark() was done
   */
  public final void reset() throws IOException {
    if (closed) {
      throw new IOException("Stream is already closed");
    } else {
      // Back to the mark if within the limit, else 0. With the mark at 10 and limit 5: position 14
      // gives 10, and 16 gives 0.
      position = ( (position - markPosition) <= markLimit ? markPosition : 0);
      inputStream.reset();
    }
  }

  /**
   * The method reconstructs the char's unicode code from 2 bytes. Each char
   * consists of 2 bytes, so the code generally can be found by concatenation of
   * these 2 bytes. Also these 2 bytes can be swapped.
   *
   * @param ba the array of 2 bytes
   * @return the integer code of the corresponding unicode char
   */
  private int decodeUnit(byte[] ba) {
    if (swapBytes) {
      swapBytePairs(ba);
    }

    // Masking with 0xFF stops negative bytes from sign-extending. Bytes 0xD8 0x3D give 0xD83D, not
    // a negative value.
    return ( (ba[0] & 0xFF) << 8) | (ba[1] & 0xFF);
  }

  /**
   * The method swaps the bytes of every hextet in place
   *
   * @param source the byte array in straight order
   */
  private static void swapBytePairs(byte[] source) {
    // Swaps in place, changing the caller's buffer; the length must be even.
    for (int i = 0; i < source.length; i += 2) {
      byte t = source[i];
      source[i] = source[i + 1];
      source[i + 1] = t;
    }
  }

  /** closes the reader */
  public final void close() throws IOException {
    // The flag is set first, so skip, mark and reset refuse to run even if closing the stream
    // throws.
    closed = true;
    inputStream.close();
  }
}
