/*
 * Bundles an AuthInterceptor, a Deadline and an attempt number into final fields set once by the
 * constructor.
 */
package app.auth;

import app.util.Deadline;

public final class AuthAttempt {
    public final int attempt;
    public final Deadline client;
    public final AuthInterceptor request;

    public AuthAttempt(AuthInterceptor request, Deadline client, int attempt) {
        this.attempt = attempt;
        this.request = request;
        this.client = client;
    }
}
