package offerstate;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter;

import org.strongswan.android.logic.VpnStateService;

import java.util.function.BooleanSupplier;

/**
 * A yes/no question of the main screen, chosen by kind: 0 whether the home offer may show now (the
 * presenter's UI gate; the in-app message check asks it before showing), 1 whether the VPN of the
 * main screen (target a MainActivity) is connecting or disconnecting.
 */
public final class OutcomeSupplier implements BooleanSupplier {
    public final Object target;
    public final int kind;

    public OutcomeSupplier(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public boolean getAsBoolean() {
        switch (kind) {
            case 0:
                return ((HomeOfferPresenter) target).isOfferAllowed();
            default: {
                VpnStateService service = ((MainActivity) target).vpnServiceConnection.getService();
                if (service == null) {
                    return false;
                }
                VpnStateService.State state = service.currentState;
                return state == VpnStateService.State.CONNECTING || state == VpnStateService.State.DISCONNECTING;
            }
        }
    }
}
