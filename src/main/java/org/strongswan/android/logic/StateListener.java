package org.strongswan.android.logic;

/**
 * Implement to listen on VPN service state changes.
 */
public interface StateListener {

    /**
     * Called when the state changes.
     */
    void stateChanged();
}
