/*
 * Holds an immutable type, message and detail. One constructor drops its second argument. The
 * other, unless variant is 2, substitutes "unknown" for a null message or detail.
 */
package app.authflow;

public final class AuthInfo {
    public final String type;
    public final String message;
    public final String detail;

    /**
     * The second argument is discarded, and the other values, nulls included, are stored exactly
     * as given.
     */
    public AuthInfo(String type, String ignored, String message, String detail) {
        this.type = type;
        this.message = message;
        this.detail = detail;
    }

    public AuthInfo(String type, String message, String detail, int variant) {
        // Variant 2 keeps the values as given; any other variant replaces nulls with "unknown"
        switch (variant) {
            case 2:
                this.type = type;
                this.message = message;
                this.detail = detail;
                return;
            default:
                this.type = type;
                this.message = message == null ? "unknown" : message;
                this.detail = detail == null ? "unknown" : detail;
                return;
        }
    }
}
