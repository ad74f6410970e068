/*
 * Single-method callback handed an AcquisitionHelper when onLinkResolved fires.
 */
package app.pendinglink;

import app.acquisition.AcquisitionHelper;

public interface LinkResolveListener {
    void onLinkResolved(AcquisitionHelper context);
}
