package app.auth;

import timing.Clock;

/**
 * Holds the attempt number with its interceptor and clock.
 */
public final class AuthAttempt {
    public final int attempt;
    public final Clock client;
    public final AuthInterceptor request;

    public AuthAttempt(AuthInterceptor request, Clock client, int attempt) {
        this.attempt = attempt;
        this.request = request;
        this.client = client;
    }
}
