package app.callbacks;

import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * One Function whose behaviour is picked by kind. Each case casts its argument, so passing the
 * wrong type throws ClassCastException. (Kinds 2 to 17 and 19, library functions that no app code
 * constructs, stand in leftout/app/callbacks/FunctionDispatcher.java.)
 */
public final class FunctionDispatcher implements Function {
    public final int kind;
    public FunctionDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object obj) {
        switch (kind) {
            case 0:
                String str = (String) obj;
                // The argument is cast but not used. Each call returns a new counter starting at
                // 0.
                return new AtomicInteger();
            case 1:
                return VpnUtils.getPreferredProtocol((HaloServer) obj);
            case 18:
                HaloServer server = (HaloServer) obj;
                String serverIp = server.serverIp;
                String ip = serverIp == null ? "" : serverIp.trim();
                // Key format is "<serverKey>|<host>|<ip>|443". The host is trimmed and lower-cased
                // with Locale.ROOT, so hosts differing only in case share a key. A null IP gives
                // an empty field.
                return ServerGroupActivity.serverKey(server)
                        + "|"
                        + ProxyProbe.resolveServerAddress(server).trim().toLowerCase(Locale.ROOT)
                        + "|"
                        + ip
                        + "|443";
            default:
                // Any unlisted kind returns a new empty set.
                return new HashSet<>();
        }
    }
}
