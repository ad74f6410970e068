package com.google.android.material.internal;

import app.callbacks.ProbeResult;
import app.offer.state.OfferStateStore;

import kotlin.Pair;

/**
 * The results of one tunnel probe (app.callbacks.ConnectionAttempt): b is set once the outcome is
 * built, c and d hold the https and http request results, e names the first scheme that succeeded
 * ("none" until one does).
 */
public final class a_2 {
    public boolean b;
    public ProbeResult c;
    public ProbeResult d;
    public String e;

    /** True once the outcome has been built; later results are ignored. */
    public boolean g() {
        return b;
    }

    /**
     * Records the result of the request for key ("https", any other key is "http"); the first result
     * per scheme is kept. Returns whether this is the probe's first success, and the outcome once
     * both results are in.
     */
    public Pair<Boolean, OfferStateStore> k(String key, ProbeResult result) {
        if (b) {
            return new Pair<>(false, null);
        }
        if ("https".equals(key)) {
            if (c == null) c = result;
        } else if (d == null) {
            d = result;
        }
        boolean firstSuccess = false;
        if (result.success && "none".equals(e)) {
            e = key;
            firstSuccess = true;
        }
        if (c != null && d != null) {
            b = true;
            return new Pair<>(firstSuccess, new OfferStateStore(e, c, d, "completed"));
        }
        return new Pair<>(firstSuccess, null);
    }
}
