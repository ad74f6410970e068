/*
 * Callback interface that receives an ad error as a message string.
 */
package app.ads;

public interface AdErrorListener {
    void onError(String errorMessage);
}
