package com.fenrivel.haloswan.pay.acquisition;

import android.content.Context;

import app.acquisition2.AcquisitionController;
import app.acquisition2.AcquisitionPayload;
import app.core2.FlexHolder;
import app.requests.RecoveryJournal;

/**
 * Applies the end of a failed install-context upload on the controller's executor (posted by
 * FlexHolder.finish for the upload's session). RETRY moves the journal to RETRY with its backoff
 * (1 s after the first upload, 3 s after the second; the third closes it) and arms the retry;
 * REJECTED and UNVERIFIABLE drop the pending record, note the outcome and close the run.
 */
public final class UploadResultCallback implements Runnable {
    public final FlexHolder holder;
    public final AcquisitionUploadPolicy.FailureDisposition disposition;

    public UploadResultCallback(FlexHolder holder, AcquisitionUploadPolicy.FailureDisposition disposition) {
        this.holder = holder;
        this.disposition = disposition;
    }

    @Override
    public void run() {
        AcquisitionController controller = (AcquisitionController) this.holder.handle;
        Context context = controller.context;
        switch (this.disposition) {
            case RETRY: {
                RecoveryJournal journal = controller.recoveryState;
                // As at start in phase UPLOADING: a journal that cannot be written drops the run
                // without closing it, and one with no uploads left is closed by scheduleRetry.
                if (!journal.scheduleRetry(System.currentTimeMillis()) || journal.isClosed()) {
                    controller.reset();
                    return;
                }
                controller.scheduleRetry();
                return;
            }
            case REJECTED:
                context.getApplicationContext().getSharedPreferences("acquisition_terminal_state_v1", Context.MODE_PRIVATE).edit()
                        .putBoolean("permanently_rejected", true).commit();
                AcquisitionPayload.clearPending(context);
                controller.finish();
                return;
            default:
                context.getApplicationContext().getSharedPreferences("acquisition_resolved_v1", Context.MODE_PRIVATE).edit()
                        .putBoolean("unverifiable", true).commit();
                AcquisitionPayload.clearPending(context);
                controller.finish();
                return;
        }
    }
}
