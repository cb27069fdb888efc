/**
 * Checked exception thrown for frame data that cannot be parsed, such as an invalid picture type.
 */
public final class FrameParseException extends Exception {
    public FrameParseException() {
        super();
    }
    
    public FrameParseException(String message) {
        super(message);
    }
}
