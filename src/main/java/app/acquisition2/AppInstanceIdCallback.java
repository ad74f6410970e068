package app.acquisition2;

import android.content.Context;

import androidx.appcompat.app.k0_2;

import app.auth.nativeflow.RequestContext;
import app.callbacks.SharedHolder;
import app.core.BitSetDelegate;

import java.util.function.Consumer;

/**
 * Receives the app instance id for one attempt (null when none came within the wait). The id
 * becomes the process's shared instance value; then a pending record is reported, or else the
 * install referrer is read. A stale attempt does nothing.
 */
public final class AppInstanceIdCallback implements Consumer<String> {
    public final AcquisitionController controller;
    public final k0_2 attempt;
    public final RequestContext session;
    public final BitSetDelegate pending;
    public final Context context;

    public AppInstanceIdCallback(AcquisitionController controller, k0_2 attempt, RequestContext session,
            BitSetDelegate pending, Context context) {
        this.controller = controller;
        this.attempt = attempt;
        this.session = session;
        this.pending = pending;
        this.context = context;
    }

    @Override
    public void accept(String appInstanceId) {
        if (appInstanceId != null && !appInstanceId.isEmpty()) {
            SharedHolder.sharedInstance.value = appInstanceId;
        }
        this.controller.postIfCurrent(this.session, new ReferrerFetcher(this.controller, this.attempt, this.session,
                this.pending, this.context));
    }
}
