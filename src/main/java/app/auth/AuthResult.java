/*
 * Carries one token request outcome: a status, the token when there is one, and the generation it
 * was computed for.
 */
package app.auth;

import com.fenrivel.haloswan.auth.AuthTokenResult;

public final class AuthResult {
    public final AuthTokenResult.Status status;
    public final String token;
    public final long generation;

    public AuthResult(AuthTokenResult.Status status, String token, long generation) {
        this.status = status;
        this.token = token;
        this.generation = generation;
    }
}
