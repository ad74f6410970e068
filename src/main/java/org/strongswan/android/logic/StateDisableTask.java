/*
 * Callable that forces the service's core state to DISABLED and notifies listeners only when the
 * state actually changes. It returns whether it made a change, so two calls in a row yield true
 * and then false.
 */
package org.strongswan.android.logic;

import java.util.concurrent.Callable;

import org.strongswan.android.logic.VpnStateService.State;

public final class StateDisableTask implements Callable<Boolean> {

    public final VpnStateService service;

    public StateDisableTask(VpnStateService service) {
        this.service = service;
    }

    @Override
    public final Boolean call() {
        if (this.service.currentState != State.DISABLED) {
            this.service.currentState = State.DISABLED;
            this.service.notifyStateChanged();
            return true;
        } else {
            return false;
        }
    }
}
