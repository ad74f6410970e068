/*
 * Callback that is handed one string value.
 */
package app.auth;

public interface StringCallback {
    void onValue(String value);
}
