/*
 * Receives the AuthResult that ends a fresh-token request.
 */
package app.auth;

public interface AuthResultCallback {
    void onAuthResult(AuthResult result);
}
