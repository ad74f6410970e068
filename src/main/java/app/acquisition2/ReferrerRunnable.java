/*
 * Runs one of three steps for a ReferrerFetcher, chosen by action. Action 0 delivers an empty
 * result with code -100, 1 connects to the Google Play install referrer service and delivers its
 * details, and any other value ends the connection. The connect step checks isActive before each
 * stage, so a fetch that is no longer active stops early. Its finally block always sets resultDone
 * and calls onFinished and release.
 */
package app.acquisition2;

import android.content.Context;

import app.common.SessionStep;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;

public final class ReferrerRunnable implements Runnable {
    public final ReferrerFetcher owner;
    public final int action;

    public ReferrerRunnable(ReferrerFetcher referrerFetcher, int action) {
        this.action = action;
        this.owner = referrerFetcher;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.deliver(null, -100);
                return;
            case 1:
                ReferrerFetcher referrerFetcher = this.owner;
                try {
                    if (referrerFetcher.isActive()) {
                        Context context = referrerFetcher.context;
                        Context applicationContext = context.getApplicationContext();
                        if (applicationContext == null) {
                            throw new IllegalArgumentException("Please provide a valid Context.");
                        }
                        InstallReferrerClient connection = InstallReferrerClient.newBuilder(applicationContext).build();
                        referrerFetcher.client = new AcquisitionPayload(connection);
                        // startConnection gets the fetcher as its listener; connectDone and
                        // onFinished run even if it throws.
                        if (referrerFetcher.isActive()) {
                            try {
                                ((InstallReferrerClient) referrerFetcher.client.data).startConnection(referrerFetcher);
                            } finally {
                                referrerFetcher.connectDone = true;
                                referrerFetcher.onFinished();
                            }
                            if (referrerFetcher.isActive()) {
                                // Blocks until the fetcher's latch opens. Details are read only
                                // for a zero response code; any other code is delivered with a
                                // null result.
                                referrerFetcher.latch.await();
                                if (referrerFetcher.isActive()) {
                                    if (referrerFetcher.responseCode != 0) {
                                        referrerFetcher.deliver(null, referrerFetcher.responseCode);
                                    } else {
                                        ReferrerDetails details = ((InstallReferrerClient) referrerFetcher.client.data).getInstallReferrer();
                                        // The SessionStep holds the referrer string, the click and
                                        // install-begin timestamps in seconds, the install version
                                        // and the instant parameter.
                                        referrerFetcher.deliver(new SessionStep(details.getInstallReferrer(),
                                                details.getReferrerClickTimestampSeconds(),
                                                details.getInstallBeginTimestampSeconds(),
                                                details.getInstallVersion(),
                                                details.getGooglePlayInstantParam()), 0);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    // Any failure, including the missing application context above, delivers code
                    // 1. An interrupt during the wait restores the thread's interrupt flag first.
                    if (th instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    referrerFetcher.deliver(null, 1);
                } finally {
                    referrerFetcher.resultDone = true;
                    referrerFetcher.onFinished();
                    referrerFetcher.release();
                }
                return;
            default:
                ReferrerFetcher referrerFetcher2 = this.owner;
                // endSuccess is set only if endConnection returns normally, but endDone and
                // release happen either way.
                try {
                    ((InstallReferrerClient) referrerFetcher2.client.data).endConnection();
                    referrerFetcher2.endSuccess = true;
                } catch (Throwable ignore) {
                }
                referrerFetcher2.endDone = true;
                referrerFetcher2.release();
                return;
        }
    }
}
