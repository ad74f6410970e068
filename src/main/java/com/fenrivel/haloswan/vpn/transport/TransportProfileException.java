/*
 * Unchecked exception whose reason field carries a short code such as invalid_ranges; its message
 * is left unset.
 */
package com.fenrivel.haloswan.vpn.transport;

final class TransportProfileException extends RuntimeException {
    public final String reason;

    public TransportProfileException(String reason) {
        this.reason = reason;
    }
}
