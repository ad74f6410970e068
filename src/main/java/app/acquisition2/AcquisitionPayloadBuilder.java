package app.acquisition2;

/**
 * The fields of an acquisition record before it is built (AcquisitionHelper.buildPlayReferrerRecord).
 * productId is the product id the app sends everywhere as X-Product-Id.
 */
public final class AcquisitionPayloadBuilder {
    public String tenantId;
    public String appId;
    public String productId = "YOUR_PRODUCT_ID";
    public String packageId;
    public String platform;
    public String environment;
    public String entityId;
    public String adId;
    public String adNetwork;
    public String evidenceType;
    public String claimLevel;
    public long collectedAtTsMs;
    public String installVersion;
    public long clickTimestampSeconds;
    public long installBeginTimestampSeconds;
    public String referrerSource;
    public boolean instantExperience;
    public String attributionVerification;
    public String instanceId;
}
