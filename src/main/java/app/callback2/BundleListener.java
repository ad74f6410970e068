package app.callback2;

import android.os.Bundle;

/**
 * Receives a bundle of values.
 */
public interface BundleListener {
    /**
     * Takes the bundle as the caller passes it; which keys it holds is up to the caller.
     */
    void handleBundle(Bundle params);
}
