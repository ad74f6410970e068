/*
 * Receives the protocol sorter for a pending server selection. Under the ServerSwitcher's monitor
 * it either abandons the attempt or hands a protocol-filtered, sorted list to connectServers,
 * using the token and flag captured at construction.
 */
package app.teltetor;

import app.network.ProtocolSorter;

import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class SelectionCallback implements Consumer {
    public final ServerSwitcher session;
    public final long token;
    public final ArrayList servers;
    public final boolean flag;

    public SelectionCallback(ServerSwitcher session, long token, ArrayList servers, boolean flag) {
        this.session = session;
        this.token = token;
        this.servers = servers;
        this.flag = flag;
    }

    @Override
    public final void accept(Object ctx) {
        ServerSwitcher session = this.session;
        long token = this.token;
        ArrayList servers = this.servers;
        boolean flag = this.flag;
        ProtocolSorter sorter = (ProtocolSorter) ctx;
        synchronized (session) {
            // Drops the result if a newer generation has started, the session has halted, or it is
            // no longer starting.
            if (session.activeGeneration != token || session.halted || !session.starting) {
                return;
            }
            // No sorter ends the attempt: the session stops, the pending selection clears, and the
            // host gets a disconnect.
            if (sorter == null) {
                session.starting = false;
                session.halted = true;
                VpnManager.getInstance().connState.selectionPending = false;
                session.host.onDisconnected("selection context changed");
                return;
            }
            int size = servers.size();
            // Each server is filtered in place before the whole list is sorted.
            for (int i = 0; i < size; i++) {
                sorter.filterProtocols((HaloServer) servers.get(i));
            }
            session.connectServers(token, sorter.sortServers(servers), flag);
        }
    }
}
