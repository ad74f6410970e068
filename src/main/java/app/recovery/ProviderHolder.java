package app.recovery;

/** The recovery action of a Home Offer, read from its "recoveryAction" object. */
public final class ProviderHolder {
    public String type;
    public String messageKey;
    public String actionTag;
    public String googleProductId;
}
