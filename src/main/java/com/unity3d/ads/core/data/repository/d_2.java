package com.unity3d.ads.core.data.repository;

import android.os.SystemClock;

import androidx.room.RoomDatabase;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.db.AppDatabase;
import com.fenrivel.haloswan.db.model.ServerRecordBean;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.vungle.ads.internal.executor.g;

import storage.FileStore;
import storage.FileWriteHolder;
import storage.JsonMapper;

import app.dispatch3.SwitchRunnable;
import app.network.ProtocolSorter;
import app.callbacks.UrlBuilder;
import app.teltetor.VpnManager;

import session.SessionInfo;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import functions.OwnerAction;

import org.apache.commons.lang3.concurrent.Computable;
import org.apache.commons.lang3.concurrent.Memoizer;

/**
 * The work done by call() is chosen by b. c and d carry that work's inputs, and their types differ
 * for every case.
 */
public final class d_2 implements Callable {
    // selects the work done by call()
    public final int b;
    public final Object c;
    public final Object d;

    public d_2(int index, Object owner, Object argument) {
        this.b = index;
        this.c = owner;
        this.d = argument;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        switch (this.b) {
            case 0:
                return AndroidDiagnosticEventRepository.a((AndroidDiagnosticEventRepository) c, (List) d);
            case 1:
                FileWriteHolder fileWriteHolder = (FileWriteHolder) c;
                final JsonMapper data = (JsonMapper) d;
                FileStore fileStore = fileWriteHolder.store;
                // Locking fileStore keeps two writes to the same file from interleaving, provided
                // every writer locks the same object.
                synchronized (fileStore) {
                    // Mode 0 opens the file without appending, so each write replaces the whole
                    // previous content.
                    FileOutputStream outputStream = fileStore.context.openFileOutput(fileStore.fileName, 0);
                    try {
                        // The JSON text is stored as UTF-8 bytes, and an encoding or I/O failure
                        // propagates out of call().
                        outputStream.write(data.json.toString().getBytes("UTF-8"));
                    } finally {
                        outputStream.close();
                    }
                }
                return null;
            case 2:
                return g.a((Callable) this.c, (OwnerAction) this.d);
            case 3:
                String firstValue = (String) c;
                String secondValue = (String) d;
                RoomDatabase db = AppDatabase.getInstance(SwanApplication.getInstance());
                // runInTransaction commits SwitchRunnable's work as one unit and rolls it back if
                // it throws. In that case call() throws instead of returning TRUE.
                db.runInTransaction(new SwitchRunnable(db, firstValue, secondValue, 7));
                Boolean result = Boolean.TRUE;
                return result;
            case 4:
                ArrayList servers = (ArrayList) c;
                final SessionInfo info = (SessionInfo) d;
                ArrayList serverIps = new ArrayList();
                Iterator it = servers.iterator();
                while (it.hasNext()) {
                    HaloServer haloServer = (HaloServer) it.next();
                    // Null servers and servers without an IP are skipped, so serverIps can be
                    // shorter than servers.
                    if (haloServer != null && haloServer.serverIp != null) {
                        serverIps.add(haloServer.serverIp);
                    }
                }
                ArrayList protocols = new ArrayList();
                // The lookup is skipped for an empty host list, which leaves protocols empty.
                if (!serverIps.isEmpty()) {
                    Iterator it2 = AppDatabase.getInstance(SwanApplication.getInstance()).recordDao().findRecordsByHosts(serverIps).iterator();
                    while (it2.hasNext()) {
                        // One protocol is added per record found. Hosts with no record add
                        // nothing, so the list length need not match serverIps.
                        protocols.add(((ServerRecordBean) it2.next()).protocol);
                    }
                }
                // elapsedRealtime counts from boot, including deep sleep, and does not jump when
                // the wall clock is changed.
                final long elapsedRealtime = SystemClock.elapsedRealtime();
                return new ProtocolSorter(protocols, info.sessionKey, elapsedRealtime, new UrlBuilder(info));
            case 5:
                return Memoizer.c((Computable) c, d);
            case 6:
                return Memoizer.a((Function) c, d);
            // Index 7 and any other index not listed above land here.
            default:
                ArrayList sourceServers = (ArrayList) c;
                final String key = (String) d;
                ArrayList copies = new ArrayList();
                Iterator it3 = sourceServers.iterator();
                while (it3.hasNext()) {
                    HaloServer haloServer2 = (HaloServer) it3.next();
                    // Null entries are dropped. Decryption works on the value returned by copy(),
                    // not on the entry read from sourceServers.
                    if (haloServer2 != null) {
                        HaloServer copy = haloServer2.copy();
                        VpnManager.decryptServerFields(copy, key);
                        copies.add(copy);
                    }
                }
                return copies;
        }
    }
}
