package app.telemetry;

import app.vpn.crypto.ByteStringFactory;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public abstract class Telemetry {
    /**
     * One shared instance, built once when the class loads, together with all its collaborators:
     * the wall clock and the crash context. The flow store stays unset until start-up hands it the
     * preferences store (StartupTask); until then flow saves fail quietly.
     */
    public static final VpnConnectionObservability TELEMETRY = new VpnConnectionObservability(System::currentTimeMillis, null, new ByteStringFactory(1));
}
