package com.belvetec.ang.handler;

/** A stop of the Xray core: STOPPING while it runs, then one terminal result. */
public final class VpnCoreStopTask {
    public enum Result { STOPPING, STOPPED, STALE, FAILED }
}
