/*
 * Runnable that, when run, puts the VpnStateService error state back to NO_ERROR by writing the
 * field directly, without notifying any state listener.
 */
package org.strongswan.android.logic;

public final class ClearErrorStateTask implements Runnable {

    public final VpnStateService service;

    public ClearErrorStateTask(VpnStateService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.errorState = VpnStateService.ErrorState.NO_ERROR;
    }
}
