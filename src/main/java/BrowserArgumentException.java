/**
 * Illegal argument exception of the file browser
 *
 */
public final class BrowserArgumentException
    extends java.lang.IllegalArgumentException {

  /**
   * Creates a new instance of <code>BrowserArgumentException</code> without
   * detail message.
   */
  public BrowserArgumentException() {
  }

  /**
   * Constructs an instance of <code>BrowserArgumentException</code> with the
   * specified detail message.
   *
   * @param msg the detail message.
   */
  public BrowserArgumentException(String msg) {
    // Unchecked, like its parent, so methods that throw it need not declare it in a throws clause.
    super(msg);
  }
}
