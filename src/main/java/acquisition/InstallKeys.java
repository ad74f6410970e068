package acquisition;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random key made once per install; a resolved install context is saved with it, so a context
 * restored from another install's data does not count here.
 */
public final class InstallKeys {
    private InstallKeys() {
    }

    /**
     * The stored key, made and committed on first use; null when it cannot be stored.
     */
    public static synchronized String loadInstallKey(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("acquisition_install_key_v1", Context.MODE_PRIVATE);
        String key = prefs.getString("install_key", null);
        if (key != null) {
            return key;
        }
        key = UUID.randomUUID().toString();
        return prefs.edit().putString("install_key", key).commit() ? key : null;
    }
}
