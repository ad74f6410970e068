package com.fenrivel.haloswan.pay.acquisition;

/**
 * How an install-context upload that gave no context ends (FlexHolder.finish, UploadResultCallback).
 */
public final class AcquisitionUploadPolicy {
    private AcquisitionUploadPolicy() {
    }

    public enum FailureDisposition {
        /** No answer, or a server error: the upload is sent again (journal phase RETRY). */
        RETRY,
        /** The server refuses the record for good: the app stops reporting its install. */
        REJECTED,
        /** The server cannot verify the record: it is dropped and marked unverifiable. */
        UNVERIFIABLE
    }
}
