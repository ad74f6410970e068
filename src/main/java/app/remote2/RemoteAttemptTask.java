/*
 * Runs one step of a RemoteRequest on its worker handler. A retry step checks the deadline and
 * host cursor and takes the next host. It tags the attempt with an OperationMarker under the
 * NetworkHostResolver lock, then issues the request and stores the returned call so a cancel step
 * can abort it. Both steps bump attemptCount, which onAttemptFailed compares against, so reports
 * from superseded attempts are dropped.
 */
package app.remote2;

import android.content.Context;
import android.os.SystemClock;

import app.fetch.FetchContext;

import app.callbacks.VpnAnalytics;
import app.factory.HaloUtils;
import app.http.request.RequestCall;
import app.ixsatec.OperationMarker;
import app.teltetor.CountryRules;

/**
 * Runnable bound to a {@link RemoteRequest}. Mode 0 cancels the current call and
 * finishes the request; any other mode fires the next attempt against the next host.
 */
public final class RemoteAttemptTask implements Runnable {
    public final int mode;
    public final RemoteRequest owner;

    @Override public final void run() {
        switch (mode) {
            case 0: {
                if (!owner.finished.get()) {
                    // Bumping the count first makes any late failure report from the cancelled
                    // call stale, because onAttemptFailed ignores mismatched request numbers.
                    owner.attemptCount++;
                    RequestCall call = owner.currentCall;
                    if (call != null) {
                        call.cancel();
                    }
                    owner.finish();
                }
                break;
            }
            default: {
                if (owner.finished.get()) break;
                long remaining = owner.deadlineMs - SystemClock.elapsedRealtime();
                // The request ends when no time is left or every host has been used.
                if (remaining <= 0 || owner.nextHostIndex >= owner.hosts.size()) {
                    VpnAnalytics.setRemotePhase("remote_request_deadline_reached");
                    owner.finish();
                    break;
                }
                // Post-increment leaves nextHostIndex one-based for this attempt, so the first
                // host logs as remote_attempt_1.
                String host = (String) owner.hosts.get(owner.nextHostIndex++);
                owner.lastAttemptTime = SystemClock.elapsedRealtime();
                // requestNo travels in the FetchContext and to onAttemptFailed so replies can be
                // matched to this attempt.
                int requestNo = ++owner.attemptCount;
                // Tag this attempt with the current network generation and a fresh sequence
                // number, unless the gate is off, a VPN is active or there is no network id.
                Context ctx = owner.appContext;
                final OperationMarker remoteOp;
                NetworkHostResolver nh = NetworkHostResolver.instance;
                // These are read before locking, so the lock covers only the network update, the
                // generation read and the sequence bump.
                final boolean gate = CountryRules.getInstance().canReloadSixtersData.get();
                final boolean vpnT = NetworkHostResolver.isVpnActive(ctx);
                final String netId = NetworkHostResolver.getActiveNetworkId(ctx);
                // setCurrentNetwork synchronizes on the same object, so re-entering is allowed,
                // and the marker's generation reflects any switch it just made.
                synchronized (nh) {
                    if (gate && !vpnT && netId != null) {
                        nh.setCurrentNetwork(netId);
                        remoteOp = new OperationMarker(nh.networkGeneration, ++nh.sequence, netId);
                    } else {
                        remoteOp = null;
                    }
                }
                // Per-attempt timeout: the time left, capped at 20 s.
                long dispatchTimeoutMs = Math.max(0, Math.min(20_000L, remaining));
                VpnAnalytics.setRemotePhase("remote_attempt_" + owner.nextHostIndex);
                VpnAnalytics.logCrashlyticsMessage("remote_attempt index=" + owner.nextHostIndex
                        + " timeoutMs=" + dispatchTimeoutMs + " host=" + host);
                try {
                    // With 45 000 ms left the call gets 20 000; with 7 500 left it gets 7 500. The
                    // marker is null when the attempt was not tagged.
                    owner.currentCall = HaloUtils.requestRemoteDomain(
                            owner.appContext, host, dispatchTimeoutMs, new FetchContext(owner, requestNo, host, remoteOp));
                } catch (RuntimeException e) {
                    VpnAnalytics.setRemotePhase("remote_enqueue_exception");
                    VpnAnalytics.logCrashlyticsMessage("remote_enqueue_exception type=" + e.getClass().getSimpleName());
                    // With a null response and a RuntimeException, the body kind is UNKNOWN and
                    // there is no code, so onAttemptFailed finishes rather than retries.
                    owner.onAttemptFailed(null, e, requestNo);
                }
                break;
            }
        }
    }

    public RemoteAttemptTask(RemoteRequest req, int mode) {
        this.mode = mode;
        this.owner = req;
    }
}
