/*
 * Runnable that, when run, sets the VpnStateService error state to NO_ERROR by writing the field
 * directly, with no listener notification.
 */
package org.strongswan.android.logic;

public final class ResetErrorStateTask implements Runnable {

    public final VpnStateService service;

    public ResetErrorStateTask(VpnStateService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.errorState = VpnStateService.ErrorState.NO_ERROR;
    }
}
