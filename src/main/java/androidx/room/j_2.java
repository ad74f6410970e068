package androidx.room;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.VpnProfileControlActivity;

import org.strongswan.android.logic.VpnStateService;

/**
 * The connection of a screen to VpnStateService. Kind 3 is VpnProfileControlActivity: once bound
 * it takes the service and handles the start intent. Any other kind is the main screen, which
 * listens to the service's state.
 */
public final class j_2 implements ServiceConnection {
    public final Object target;
    public final int kind;
    public VpnStateService service;

    public j_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    public VpnStateService getService() {
        return service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((VpnStateService.LocalBinder) binder).getService();
        if (kind == 3) {
            VpnProfileControlActivity activity = (VpnProfileControlActivity) target;
            activity.vpnService = service;
            activity.handleStartIntent();
        } else {
            ((MainActivity) target).onServiceBound(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (kind == 3) {
            ((VpnProfileControlActivity) target).vpnService = null;
        } else {
            ((MainActivity) target).onServiceUnbound(service);
        }
        service = null;
    }
}
