/*
 * RxJava consumer that receives a server list. If the fetcher generation still matches the one
 * stamped at creation, it applies the list through the fetcher asynchronously with the stored mode
 * and flag. Stale lists are dropped without any callback from here.
 */
package app.teltetor;

import app.config.ServerRequestTask;

import io.reactivex.functions.Consumer;

import java.util.List;

public final class ServerListHandler implements Consumer {
    public final ServerRequestTask fetcher;
    public final VpnManager request;
    public final long time;
    public final ResultCallback callback;
    public final int mode;
    public final boolean flag;

    public ServerListHandler(int i, long time, ServerRequestTask fetcher, ResultCallback callback, VpnManager request, boolean flag) {
        this.fetcher = fetcher;
        this.request = request;
        this.time = time;
        this.callback = callback;
        this.mode = i;
        this.flag = flag;
    }

    @Override
    public final void accept(Object obj) {
        List list = (List) obj;
        ServerRequestTask fetcher = this.fetcher;
        VpnManager request = this.request;
        long time = this.time;
        ResultCallback callback = this.callback;
        if (fetcher.isCurrentGeneration(request, time, callback)) {
            // No text is passed and the last flag is false, whereas TelteTorCallback passes the
            // derived text and true.
            fetcher.applyServerListAsync(request, mode, list, null, flag, false, callback);
        }
    }
}
