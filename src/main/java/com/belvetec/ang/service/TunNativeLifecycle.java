package com.belvetec.ang.service;

/** States of the native tun bridge and the results of stopping it. */
public final class TunNativeLifecycle {
    public enum State { IDLE, RUNNING, STOPPING, UNHEALTHY }

    public enum StopResult { STOPPED, FAILED }
}
