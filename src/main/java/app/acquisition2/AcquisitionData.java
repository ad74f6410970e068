/*
 * Holds one acquisition record as final fields copied from an AcquisitionPayloadBuilder, and maps
 * it to and from snake_case JSON keys. fromJson fills a fresh builder and passes it to the same
 * constructor, so both ways of making a record take the same copy step.
 */
package app.acquisition2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One acquisition record (AcquisitionPayload.data). toJson gives the record in the form that is
 * stored encrypted as pending, hashed for the journal and uploaded to the install-context server;
 * fromJson reads that form back.
 */
public final class AcquisitionData {
    /**
     * Fields that toJson writes with putOpt are left out of the JSON when null. On reading,
     * tenantId and the other optional strings come back as null.
     */
    public final String tenantId;
    public final String appId;
    public final String productId;
    public final String packageId;
    public final String platform;
    public final String environment;
    public final String entityId;
    public final String adId;
    public final String adNetwork;
    public final String evidenceType;
    public final String claimLevel;
    /**
     * This field and the two timestamps are primitives, so toJson always writes them, with 0 when
     * unset.
     */
    public final long collectedAtTsMs;
    public final String installVersion;
    public final long clickTimestampSeconds;
    public final long installBeginTimestampSeconds;
    public final String referrerSource;
    public final boolean instantExperience;
    public final String attributionVerification;
    /**
     * The digest of the app instance id the record was made under, or null when none was known.
     */
    public final String instanceId;

    /**
     * Each builder field is copied once, and the builder is not kept. Changing the builder
     * afterwards does not alter this record, so one builder can be reused for a second record.
     */
    public AcquisitionData(AcquisitionPayloadBuilder builder) {
        this.tenantId = builder.tenantId;
        this.appId = builder.appId;
        this.productId = builder.productId;
        this.packageId = builder.packageId;
        this.platform = builder.platform;
        this.environment = builder.environment;
        this.entityId = builder.entityId;
        this.adId = builder.adId;
        this.adNetwork = builder.adNetwork;
        this.evidenceType = builder.evidenceType;
        this.claimLevel = builder.claimLevel;
        this.collectedAtTsMs = builder.collectedAtTsMs;
        this.installVersion = builder.installVersion;
        this.clickTimestampSeconds = builder.clickTimestampSeconds;
        this.installBeginTimestampSeconds = builder.installBeginTimestampSeconds;
        this.referrerSource = builder.referrerSource;
        this.instantExperience = builder.instantExperience;
        this.attributionVerification = builder.attributionVerification;
        this.instanceId = builder.instanceId;
    }

    /**
     * Absent values are left out, so a record read back and written again gives the same text.
     */
    public JSONObject toJson() throws JSONException {
        // putOpt skips null values, but put always writes a value. A record whose appId is null is
        // written without "app_id", and fromJson then throws on that text.
        return new JSONObject()
                .putOpt("tenant_id", tenantId)
                .putOpt("app_id", appId)
                .putOpt("product_id", productId)
                .putOpt("package_name", packageId)
                .putOpt("platform", platform)
                .putOpt("app_environment", environment)
                .putOpt("entity_id", entityId)
                .putOpt("ad_id", adId)
                .putOpt("ad_network", adNetwork)
                .putOpt("evidence_type", evidenceType)
                .putOpt("claim_level", claimLevel)
                .put("collected_at_ts_ms", collectedAtTsMs)
                .putOpt("install_version", installVersion)
                .put("referrer_click_timestamp_seconds", clickTimestampSeconds)
                .put("install_begin_timestamp_seconds", installBeginTimestampSeconds)
                .putOpt("referrer_source", referrerSource)
                .put("is_instant_experience", instantExperience)
                .putOpt("attribution_verification", attributionVerification)
                .putOpt("instance_id", instanceId);
    }

    /**
     * A JSONException from any required key stops the read, and no record is returned.
     */
    public static AcquisitionData fromJson(JSONObject json) throws JSONException {
        AcquisitionPayloadBuilder builder = new AcquisitionPayloadBuilder();
        builder.tenantId = json.optString("tenant_id", null);
        // app_id, product_id, package_name, app_environment and collected_at_ts_ms are read with
        // getString or getLong, so text missing any of them cannot be read back.
        builder.appId = json.getString("app_id");
        builder.productId = json.getString("product_id");
        builder.packageId = json.getString("package_name");
        builder.platform = json.optString("platform", null);
        builder.environment = json.getString("app_environment");
        builder.entityId = json.optString("entity_id", null);
        builder.adId = json.optString("ad_id", null);
        builder.adNetwork = json.optString("ad_network", null);
        builder.evidenceType = json.optString("evidence_type", null);
        builder.claimLevel = json.optString("claim_level", null);
        builder.collectedAtTsMs = json.getLong("collected_at_ts_ms");
        builder.installVersion = json.optString("install_version", null);
        // Text written without this key reads as 0, the same value toJson writes for an unset
        // timestamp. So 0 and absent read back alike.
        builder.clickTimestampSeconds = json.optLong("referrer_click_timestamp_seconds", 0L);
        builder.installBeginTimestampSeconds = json.optLong("install_begin_timestamp_seconds", 0L);
        builder.referrerSource = json.optString("referrer_source", null);
        // An absent flag reads as false, matching the builder's default.
        builder.instantExperience = json.optBoolean("is_instant_experience", false);
        builder.attributionVerification = json.optString("attribution_verification", null);
        builder.instanceId = json.optString("instance_id", null);
        return new AcquisitionData(builder);
    }
}
