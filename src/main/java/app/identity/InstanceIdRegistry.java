package app.identity;

import android.os.Handler;
import android.os.Looper;

/**
 * Where the app instance id is cached (the MMKV key prefsKey) and the main-thread handler its
 * callbacks are delivered on (AcquisitionHelper.fetchAppInstanceId).
 */
public final class InstanceIdRegistry {
    public static final InstanceIdRegistry instance = new InstanceIdRegistry();

    public final String prefsKey = "acquisition_app_instance_id_v1";
    public final Handler handler = new Handler(Looper.getMainLooper());
}
