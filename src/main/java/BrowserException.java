/**
 * Exception of the file browser
 *
 */
public final class BrowserException extends java.lang.Exception {

    /**
     * Creates a new instance of <code>BrowserException</code> without detail
     * message.
     */
    public BrowserException() {
    }

    /**
     * Constructs an instance of <code>BrowserException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public BrowserException(String msg) {
        // A checked exception, so every method that throws it must declare it, unlike
        // BrowserArgumentException.
        super(msg);
    }
}
