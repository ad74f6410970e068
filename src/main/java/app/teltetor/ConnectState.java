/*
 * Mutable per-connection state kept in public fields with no methods. VpnManager owns one instance
 * as connState, and setServer, setTitle and SelectionCallback write into it directly.
 */
package app.teltetor;

import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectState {
    public HaloServer server = null;
    public int retryCount = 0;
    public final AtomicInteger attempts = new AtomicInteger(0);
    public boolean selectionPending = false;
    public boolean switchPending = false;
    public int serverIndex = 0;
    public boolean autoSwitch = false;
    public int count = 0;
    public boolean connectPending = false;
    public boolean disconnectPending = false;
    public int status = 0;
    public boolean active = false;
}
