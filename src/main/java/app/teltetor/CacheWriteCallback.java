/*
 * Receives the outcome of writing a fetched server list to the cache. If the request is still
 * allowed and the write succeeded, it records the cached data on the fetcher and reports the
 * servers to the callback. The time field carries the fetcher generation taken before the write,
 * so the state is only updated if no later request has moved the generation on.
 */
package app.teltetor;

import app.config.ServerRequestTask;
import installation.CheckoutStateHolder;

import java.util.ArrayList;

public final class CacheWriteCallback {
    public final TelteTorCallback owner;
    public final int mode;
    public final String key;
    public final ResultCallback callback;
    public final long time;
    public final String value;
    public final String extra;
    public final ArrayList servers;

    public CacheWriteCallback(TelteTorCallback telteTorCallback, int i, String str, ResultCallback resultCallback, long j, String str2, String str3, ArrayList arrayList) {
        this.owner = telteTorCallback;
        this.mode = i;
        this.key = str;
        this.callback = resultCallback;
        this.time = j;
        this.value = str2;
        this.extra = str3;
        this.servers = arrayList;
    }

    public final void onWritten(boolean success) {
        TelteTorCallback telteTorCallback = this.owner;
        int i = this.mode;
        String str = this.key;
        ResultCallback resultCallback = this.callback;
        long j = this.time;
        // When the request is no longer allowed, nothing is reported, not even a failed write.
        if (ServerRequestTask.isRequestAllowed(i, str)) {
            if (!success) {
                if (resultCallback != null) resultCallback.onFailure2("cache_write_failed");
                return;
            }
            // Compared under the fetcher's lock, the same lock held when TelteTorCallback
            // increments generation. A mismatch skips only the state update; success is still
            // marked and reported.
            synchronized (telteTorCallback.fetcher) {
                ServerRequestTask serverRequestTask = telteTorCallback.fetcher;
                if (!(j != serverRequestTask.generation)) {
                    serverRequestTask.state = new CheckoutStateHolder(22, this.value, this.extra);
                }
            }
            TimeUtils.markSuccess(System.currentTimeMillis());
            if (resultCallback != null) resultCallback.onSuccess(this.servers);
        }
    }
}
