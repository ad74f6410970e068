package app.acquisition2;

import android.content.Context;
import android.content.SharedPreferences;

import app.billing.CheckoutStore;
import app.callbacks.SharedHolder;
import app.security.AuthStateCrypto;

import com.android.installreferrer.api.InstallReferrerClient;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What data holds depends on the constructor: nothing for the pending-record key of
 * AcquisitionHelper kind 8, the SharedPreferences of a RecoveryJournal, the install referrer
 * client of a ReferrerFetcher, or the AcquisitionData of one acquisition record.
 */
public final class AcquisitionPayload {
    public final Object data;
    public final String keyAlias;

    /**
     * The key of the encrypted pending record: an AES key in the Android keystore under keyAlias.
     */
    public AcquisitionPayload() {
        this.data = null;
        this.keyAlias = "acquisition_pending_key_v1";
    }

    public AcquisitionPayload(SharedPreferences journalPrefs) {
        this.data = journalPrefs;
        this.keyAlias = null;
    }

    public AcquisitionPayload(InstallReferrerClient client) {
        this.data = client;
        this.keyAlias = null;
    }

    /**
     * A record made in this process carries the digest of the app instance id known to the
     * process (SharedHolder), the value AcquisitionController.matchesDevice compares it with.
     */
    public AcquisitionPayload(AcquisitionPayloadBuilder builder) {
        if (builder.instanceId == null) {
            builder.instanceId = CheckoutStore.sha256Hex((String) SharedHolder.sharedInstance.value);
        }
        this.data = new AcquisitionData(builder);
        this.keyAlias = null;
    }

    public AcquisitionPayload(AcquisitionData data) {
        this.data = data;
        this.keyAlias = null;
    }

    /**
     * Created on first use. A host without the Android keystore (a JVM such as Robolectric) keeps
     * a generated key in the app's private preferences named by keyAlias instead.
     */
    public synchronized SecretKey getOrCreateKey() throws Exception {
        return AuthStateCrypto.getSecretKey(keyAlias);
    }

    public JSONObject toJson() throws JSONException {
        return ((AcquisitionData) this.data).toJson();
    }

    /**
     * SHA-256 hex of the record's JSON text; null when the record cannot be written.
     */
    public String payloadHash() {
        try {
            return CheckoutStore.sha256Hex(toJson().toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public static AcquisitionPayload fromJson(JSONObject json) throws JSONException {
        return new AcquisitionPayload(AcquisitionData.fromJson(json));
    }

    /**
     * Drops the encrypted pending record; commit() so the removal is on disk when this returns.
     */
    public static void clearPending(Context context) {
        context.getApplicationContext().getSharedPreferences("acquisition_pending_encrypted", Context.MODE_PRIVATE)
                .edit().remove("pending_v1").commit();
    }
}
