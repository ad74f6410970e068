package app.telemetry;

import app.billing2.HomeOfferSpec;

/** The crash context of VPN telemetry: the current attempt as crash report keys (app.vpn.crypto.ByteStringFactory type 1). */
public interface ExpiryCheck {
    void clear();

    void reportVpnState(HomeOfferSpec state);
}
