/*
 * Runs one database or list job when call() is invoked: writing a pair of strings inside a Room
 * transaction, building a ProtocolSorter from the stored protocols of a server list, or copying a
 * server list and decrypting each copy with a key. The inputs sit in c and d as plain Objects and
 * are cast to the types the chosen case expects, so a mismatch shows up only as a
 * ClassCastException from call().
 */
package com.unity3d.ads.core.data.repository;

import android.os.SystemClock;

import androidx.room.RoomDatabase;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.db.AppDatabase;
import com.fenrivel.haloswan.db.model.ServerRecordBean;
import com.fenrivel.haloswan.ui.model.HaloServer;

import app.dispatch3.SwitchRunnable;
import app.network.ProtocolSorter;
import app.callbacks.UrlBuilder;
import app.teltetor.VpnManager;

import app.session.SessionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;


/**
 * The work done by call() is chosen by b. c and d carry that work's inputs, and their types differ
 * for every case: 3 writes a server cache row, 4 sorts the protocols of a server list, 7 copies and
 * decrypts servers. (Indexes 0, 1, 2, 5 and 6, ad SDK and library roles, stand in
 * leftout/com/unity3d/ads/core/data/repository/d_2.java.)
 */
public final class d_2 implements Callable {
    // selects the work done by call()
    public final int b;
    /**
     * Holds the first string for case 3, the server list for case 4, and the list of servers to
     * copy otherwise.
     */
    public final Object c;
    /**
     * Holds the second string for case 3, the SessionInfo for case 4, and the decryption key
     * otherwise.
     */
    public final Object d;

    public d_2(int index, Object owner, Object argument) {
        this.b = index;
        this.c = owner;
        this.d = argument;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        switch (this.b) {
            case 3:
                String firstValue = (String) c;
                String secondValue = (String) d;
                // runInTransaction makes the write atomic: if the runnable throws, the transaction
                // rolls back and the exception leaves call() instead of the TRUE result.
                RoomDatabase db = AppDatabase.getInstance(SwanApplication.getInstance());
                db.runInTransaction(new SwitchRunnable(db, firstValue, secondValue, 7));
                Boolean result = Boolean.TRUE;
                return result;
            case 4:
                ArrayList servers = (ArrayList) c;
                final SessionInfo info = (SessionInfo) d;
                // Null entries and servers without an IP are skipped, so a list of three servers
                // where one has a null serverIp yields two hosts.
                ArrayList serverIps = new ArrayList();
                Iterator it = servers.iterator();
                while (it.hasNext()) {
                    HaloServer haloServer = (HaloServer) it.next();
                    if (haloServer != null && haloServer.serverIp != null) {
                        serverIps.add(haloServer.serverIp);
                    }
                }
                ArrayList protocols = new ArrayList();
                // With no hosts the database is not queried and the sorter gets an empty protocol
                // list.
                if (!serverIps.isEmpty()) {
                    // One protocol is added per record the DAO returns, in its order, so the count
                    // follows matching records, not servers.
                    Iterator it2 = AppDatabase.getInstance(SwanApplication.getInstance()).recordDao().findRecordsByHosts(serverIps).iterator();
                    while (it2.hasNext()) {
                        protocols.add(((ServerRecordBean) it2.next()).protocol);
                    }
                }
                // elapsedRealtime is a monotonic clock that wall-clock changes do not move, and
                // its value is handed to the sorter with the protocols.
                final long elapsedRealtime = SystemClock.elapsedRealtime();
                // info must not be null, since its sessionKey is read here and the info itself is
                // given to the UrlBuilder.
                return new ProtocolSorter(protocols, info.sessionKey, elapsedRealtime, new UrlBuilder(info));
            // Every index other than 3 or 4 takes this path.
            default:
                ArrayList sourceServers = (ArrayList) c;
                final String key = (String) d;
                ArrayList copies = new ArrayList();
                Iterator it3 = sourceServers.iterator();
                while (it3.hasNext()) {
                    HaloServer haloServer2 = (HaloServer) it3.next();
                    if (haloServer2 != null) {
                        // Decryption works on the copy rather than on the source entry, and null
                        // entries are dropped, so the result can be shorter than the input.
                        HaloServer copy = haloServer2.copy();
                        VpnManager.decryptServerFields(copy, key);
                        copies.add(copy);
                    }
                }
                return copies;
        }
    }
}
