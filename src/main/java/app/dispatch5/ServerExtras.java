/*
 * Collects static helpers that read a HaloServer or HaloServers extra from an Intent, look up a
 * package with typed flags, and recognise back-invocation callbacks.
 */
package app.dispatch5;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.window.OnBackInvokedCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServers;

import java.io.Serializable;

/**
 * These typed Intent, PackageManager and back-dispatch overloads exist only from API 33, so
 * callers must check the SDK level before using them. (The InMobi and AppCompat overloads stand in
 * leftout/app/dispatch5/ServerExtras.java.)
 */
public abstract class ServerExtras {
  /**
   * Extra key from which getServerExtra reads a HaloServer.
   */
  private final static String const_tag = "tag_server";
  /**
   * Extra key from which getServerList reads a HaloServers.
   */
  private final static String const_server = "tag_server_list";


    @NonNull
    public static PackageManager.PackageInfoFlags defaultPackageFlags() {
        // Zero requests no optional PackageInfo flags, so only the basic package fields are
        // filled.
        return PackageManager.PackageInfoFlags.of(0);
    }

    @Nullable
    public static Serializable getServerExtra(@NonNull Intent intent) {
        return intent.getSerializableExtra(const_tag, HaloServer.class);
    }

    public static void requirePackageInfo(@NonNull PackageManager packageManager, @NonNull String s, @NonNull PackageManager.PackageInfoFlags packageInfoFlags) throws PackageManager.NameNotFoundException {
        // The returned PackageInfo is discarded; the call matters only for the
        // NameNotFoundException thrown when the named package is not found.
        packageManager.getPackageInfo(s, packageInfoFlags);
    }

    public static boolean isBackCallback(Object o) {
        // Accepts any object, null included, which gives false, so callers can test before
        // casting.
        return o instanceof OnBackInvokedCallback;
    }

    @Nullable
    public static Serializable getServerList(@NonNull Intent intent) {
        return intent.getSerializableExtra(const_server, HaloServers.class);
    }
}
