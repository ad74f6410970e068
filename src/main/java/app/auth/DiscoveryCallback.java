package app.auth;

import com.tencent.mmkv.MMKV;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * Kind 0 receives the OpenID discovery that AuthManager.launchLogin starts. A fetched
 * configuration replaces serviceConfig and is kept in MMKV under hp_service_config, where start-up
 * reads it back, and its time starts the 5-minute wait before the next discovery. A failure keeps
 * the configuration in place and lets the next launch try again.
 */
public final class DiscoveryCallback implements AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
    public final AuthManager owner;
    public final int kind;

    public DiscoveryCallback(AuthManager owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration configuration, AuthorizationException ex) {
        if (configuration != null) {
            this.owner.serviceConfig = configuration;
            MMKV.defaultMMKV().encode("hp_service_config", configuration.toJsonString());
            this.owner.lastDiscoveryMillis = System.currentTimeMillis();
        }
        this.owner.authInProgress = false;
    }
}
