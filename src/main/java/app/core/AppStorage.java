package app.core;

import app.lang.ConnectionLogger;

import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.ui.model.HaloServer;

public abstract class AppStorage {

    /**
     * ServiceStopTask reads this when restarting; a null value skips the restart.
     */
    public static HaloServer selectedServer;

    public static final ConnectionLogger storageLazy;

    static {
        // Only the kind 5 result is kept; the results for kinds 0 to 4 are discarded here.
        kotlin.a_2.b(new LazyProvider(0));
        kotlin.a_2.b(new LazyProvider(1));
        kotlin.a_2.b(new LazyProvider(2));
        kotlin.a_2.b(new LazyProvider(3));
        kotlin.a_2.b(new LazyProvider(4));
        storageLazy = kotlin.a_2.b(new LazyProvider(5));
    }

    /**
     * The cast relies on storageLazy wrapping kind 5, the "SETTING" instance.
     */
    public static MMKV getStorage() {
        return (MMKV) storageLazy.getValue();
    }
}
