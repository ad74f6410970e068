/*
 * Holds the app-wide selected server and a lazily opened MMKV store. getStorage opens the
 * "SETTING" instance on its first call and returns that same instance on every later call.
 */
package app.core;

import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.ui.model.HaloServer;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class AppStorage {

    /**
     * Read by ServiceStopTask when it restarts the core.
     */
    public static HaloServer selectedServer;

    public static final Lazy storageLazy;

    static {
        LazyKt.lazy(new LazyProvider(0));
        LazyKt.lazy(new LazyProvider(1));
        LazyKt.lazy(new LazyProvider(2));
        LazyKt.lazy(new LazyProvider(3));
        LazyKt.lazy(new LazyProvider(4));
        storageLazy = LazyKt.lazy(new LazyProvider(5));
    }

    public static MMKV getStorage() {
        return (MMKV) storageLazy.getValue();
    }
}
