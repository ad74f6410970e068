package androidx.appcompat.widget;

import app.callbacks.ProbeResult;
import app.offer.state.OfferStateStore;
import app.probe.CredentialCallback;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the outcome of one tunnel probe (app.callbacks.ConnectionAttempt) into one probe target
 * record per request (https, then http) for the "vpn_probe_target_result" events.
 */
public final class y_2 {
    public final String probeId = UUID.randomUUID().toString();
    public final Set<String> started = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Notes that the request for scheme was sent. */
    public void markStarted(String scheme) {
        started.add(scheme);
    }

    public CredentialCallback[] c(OfferStateStore outcome) {
        return new CredentialCallback[]{
                target("https", (ProbeResult) outcome.second, (String) outcome.fourth),
                target("http", (ProbeResult) outcome.third, (String) outcome.fourth)
        };
    }

    private CredentialCallback target(String scheme, ProbeResult result, String completion) {
        CredentialCallback record = new CredentialCallback();
        record.probeId = probeId;
        record.branch = scheme;
        record.cancellationSignal = "generate_204_" + scheme;
        record.requestStarted = started.contains(scheme);
        record.host = result.success ? "success" : "failure";
        record.activity = result.status;
        record.owner = completion;
        return record;
    }
}
