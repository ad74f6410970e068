package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.fenrivel.haloswan.SwanApplication;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * AES-GCM encryption of the stored sign-in state: the AppAuth state under
 * haloswan_auth_state_encrypted/auth_state and the pending native sign-in under
 * haloswan_native_auth_pending_encrypted/pending. A record is the JSON {"iv","ciphertext"}, both
 * base64, with a 128-bit tag; start-up and JalsaNoActivity decrypt it with getSecretKey.
 */
public final class AuthStateCrypto {
    public static final String KEY_ALIAS = "haloswan_auth_state_key";

    /**
     * The AES key lives in the Android keystore, created on first use. A host without the Android
     * keystore (a JVM such as Robolectric) keeps a generated key in the app's private preferences
     * instead.
     */
    public static SecretKey getSecretKey() throws Exception {
        return getSecretKey(KEY_ALIAS);
    }

    /**
     * The AES key kept under alias, created on first use (the acquisition record uses its own
     * alias).
     */
    public static synchronized SecretKey getSecretKey(String alias) throws Exception {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            return localKey(alias);
        }
        keyStore.load(null);
        Key key = keyStore.getKey(alias, null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    public static SecretKey localKey(String alias) throws Exception {
        SharedPreferences prefs = SwanApplication.appContext.getSharedPreferences(alias, Context.MODE_PRIVATE);
        String stored = prefs.getString("key", null);
        if (stored != null) {
            return new SecretKeySpec(Base64.getDecoder().decode(stored), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        prefs.edit().putString("key", Base64.getEncoder().encodeToString(key.getEncoded())).commit();
        return key;
    }

    /**
     * The record for the text, or null when encryption fails.
     */
    public static String encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            byte[] ciphertext = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            JSONObject record = new JSONObject();
            record.put("iv", Base64.getEncoder().encodeToString(cipher.getIV()));
            record.put("ciphertext", Base64.getEncoder().encodeToString(ciphertext));
            return record.toString();
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Stores the AppAuth state's JSON encrypted, with commit() so it is on disk on return. Returns
     * false when encryption or the write fails.
     */
    public static boolean saveEncrypted(Context context, String authStateJson) {
        String record = encrypt(authStateJson);
        if (record == null) {
            return false;
        }
        return context.getApplicationContext().getSharedPreferences("haloswan_auth_state_encrypted", Context.MODE_PRIVATE).edit()
                .putString("auth_state", record).commit();
    }
}
