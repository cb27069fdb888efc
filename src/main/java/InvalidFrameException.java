/**
 * Thrown when a frame is constructed with an invalid id.
 */
public final class InvalidFrameException
extends IllegalArgumentException {

    /**
     * Unchecked because it extends IllegalArgumentException, so callers need not declare it.
     */
    public InvalidFrameException() {
        super();
    }

    public InvalidFrameException(String detail) {
        super(detail);
    }

}
