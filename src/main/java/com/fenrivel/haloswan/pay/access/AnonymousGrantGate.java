package com.fenrivel.haloswan.pay.access;

/** Where an anonymous device stands before it asks for a VPN access grant. */
public final class AnonymousGrantGate {

    public enum State {
        UNCHECKED,
        WAITING,
        REQUEST_GRANT,
        FREE
    }

    public State state;
    public long counter;
}
