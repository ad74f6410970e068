package app.ui.handlers;

import com.fenrivel.haloswan.ui.MainActivity;

import java.util.function.Supplier;

import org.strongswan.android.logic.VpnStateService;

/**
 * Mode 0 supplies a Boolean that is true only when the service is bound and its state is not
 * DISABLED. Any other mode supplies the service's flow state, or null while the service is unbound.
 */
public final class VpnStatusSupplier implements Supplier {
    public final int mode;
    public final MainActivity activity;

    public VpnStatusSupplier(MainActivity mainActivity, int mode) {
        this.mode = mode;
        activity = mainActivity;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0: {
                boolean z;
                MainActivity mainActivity = activity;
                if (mainActivity.vpnServiceConnection.getService() == null
                        || mainActivity.vpnServiceConnection.getService().currentState == VpnStateService.State.DISABLED) {
                    z = false;
                } else {
                    z = true;
                }
                return Boolean.valueOf(z);
            }
            default: {
                MainActivity mainActivity = activity;
                return mainActivity.vpnServiceConnection.getService() != null ? mainActivity.vpnServiceConnection.getService().flowState : null;
            }
        }
    }
}
