package errors;

/**
 * The message shown for one error class.
 */
public final class ErrorDescriptor {
    public final String message;

    public ErrorDescriptor(String message) {
        this.message = message;
    }
}
