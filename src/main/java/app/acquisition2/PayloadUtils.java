package app.acquisition2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.billing.CheckoutStore;

/**
 * Helpers of the acquisition records.
 */
public abstract class PayloadUtils {

    /**
     * SHA-256 hex of the app's first signing certificate, or null when the package or its
     * signatures cannot be read.
     */
    public static String signingFingerprint(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                return null;
            }
            return CheckoutStore.sha256Hex(signatures[0].toCharsString());
        } catch (Exception e) {
            return null;
        }
    }
}
