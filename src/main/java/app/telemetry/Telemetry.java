package app.telemetry;

import app.auth.nativeflow.JalsaNoUtils;
import app.auth.nativeflow.RequestContext;
import app.support.IndexedLambda;
import app.vpn.crypto.ByteStringFactory;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public abstract class Telemetry {
    /**
     * One shared instance, built once when the class loads, together with all its collaborators.
     */
    public static final VpnConnectionObservability TELEMETRY = new VpnConnectionObservability(new RequestContext(), new JalsaNoUtils(), new IndexedLambda(11), new IndexedLambda(12), new RequestContext(), new ByteStringFactory(1));
}
