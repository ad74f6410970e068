package app.vpn.action;

import app.connectflow.EligibilityCheck;

/**
 * Connect request; only handled while {@code condition} holds. {@code showAd} selects the ad-gated path.
 */
public final class ConnectAction implements VpnAction {
    public final boolean showAd;
    public final String action;
    public final EligibilityCheck condition;

    public ConnectAction(boolean showAd, EligibilityCheck condition) {
        this.showAd = showAd;
        // The tag is always "connect", so handleAction's check on it always passes for this class.
        this.action = "connect";
        this.condition = condition;
    }
}
