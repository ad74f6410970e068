package app.dispatch5;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.inmobi.media.Yb;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServers;

import java.io.Serializable;

/**
 * These typed Intent, PackageManager and back-dispatch overloads exist only from API 33, so
 * callers must check the SDK level before using them.
 */
public abstract class ServerExtras {
  private final static String const_tag = "tag_server";
  private final static String const_server = "tag_server_list";


    @NonNull
    public static PackageManager.PackageInfoFlags defaultPackageFlags() {
        // A flags value of 0 asks for no optional package info fields.
        return PackageManager.PackageInfoFlags.of(0);
    }

    @Nullable
    public static Serializable getServerExtra(@NonNull Intent intent) {
        // This returns null when the extra is absent or is not a HaloServer.
        return intent.getSerializableExtra(const_tag, HaloServer.class);
    }

    @Nullable
    public static Object getTelemetryInfo(@NonNull Intent intent) {
        return intent.getParcelableExtra("lpTelemetryControlInfo", Yb.class);
    }

    /**
     * The result is discarded. The call matters only for the NameNotFoundException it throws when
     * the package is not installed or not visible.
     */
    public static void requirePackageInfo(@NonNull PackageManager packageManager, @NonNull String s, @NonNull PackageManager.PackageInfoFlags packageInfoFlags) throws PackageManager.NameNotFoundException {
        packageManager.getPackageInfo(s, packageInfoFlags);
    }

    public static void registerBackCallback(@NonNull OnBackInvokedDispatcher onBackInvokedDispatcher, @NonNull androidx.appcompat.app.w_2 w2) {
        // Priority 0 is OnBackInvokedDispatcher.PRIORITY_DEFAULT. Since the call takes an
        // OnBackInvokedCallback, w2 must be one.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, w2);
    }

    public static boolean isBackCallback(Object o) {
        return o instanceof OnBackInvokedCallback;
    }

    @Nullable
    public static Serializable getServerList(@NonNull Intent intent) {
        // This returns null when the extra is absent or is not a HaloServers.
        return intent.getSerializableExtra(const_server, HaloServers.class);
    }
}
