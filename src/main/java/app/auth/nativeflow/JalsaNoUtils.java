package app.auth.nativeflow;

import android.content.Context;

import app.authflow.AuthTransaction;
import app.security.AuthStateCrypto;

import org.json.JSONObject;

/**
 * Storage of the pending native sign-in (the started transaction, so a sign-in survives the app
 * being closed), encrypted by AuthStateCrypto under haloswan_native_auth_pending_encrypted/pending.
 * JalsaNoActivity reads it back when it starts.
 */
public final class JalsaNoUtils {
    public static final String PREFS = "haloswan_native_auth_pending_encrypted";

    /**
     * Writes the transaction with commit(); returns false when encryption or the write fails.
     * Its generation belongs to this run and is not stored.
     */
    public static boolean savePendingAuth(Context context, AuthTransaction transaction) {
        if (context == null) {
            return false;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("id", transaction.transactionId);
            payload.put("secret", transaction.challengeToken);
            payload.put("expiresAt", transaction.expiresAt);
            payload.put("status", transaction.status.name());
            payload.put("state", transaction.callbackUrl);
            payload.put("nonce", transaction.redirectUrl);
            payload.put("verifier", transaction.provider);
            payload.put("googleClientId", transaction.pollUrl);
            payload.put("google", transaction.linked);
            payload.put("apple", transaction.verified);
            payload.put("resetEmail", transaction.subject);
            payload.put("claimKey", transaction.message);
            payload.put("applePending", transaction.pending);
            payload.put("errorCode", transaction.errorCode);
            String record = AuthStateCrypto.encrypt(payload.toString());
            if (record == null) {
                return false;
            }
            return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("pending", record).commit();
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    public static void clearPendingAuth(Context context) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove("pending").commit();
    }

    /**
     * A stored text value; a missing key, JSON null and an empty text give null.
     */
    public static String readString(JSONObject payload, String key) {
        if (payload.isNull(key)) {
            return null;
        }
        String value = payload.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }
}
