package app.proxy2;

import app.auth.nativeflow.JalsaNoUtils;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.ServerRuleCache;
import app.support.IndexedLambda;

import hn.j_2;
import hn.v_2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import app.device.n_2;

/**
 * Records the cached host for a domain when it is among the addresses given to b. If a later
 * direct connect fails on that same address, the rule host goes on cooldown. RuntimeExceptions are
 * swallowed in both hooks.
 */
public final class ProxyFallbackListener extends v_2 {
    public static final IndexedLambda cache = new IndexedLambda(10);
    public final ServerRuleCache tracker;
    public volatile AppRuntimeHelper lastAttempt;

    public ProxyFallbackListener(ServerRuleCache tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void b(n_2 call, String domain, List addresses) {
        // Cleared first, so a record from an earlier call never survives a lookup that does not
        // match.
        this.lastAttempt = null;
        try {
            if (call.c.a.d.equalsIgnoreCase(domain)) {
                CachedRecord record = this.tracker.lookup(domain);
                InetAddress resolved = record != null ? JalsaNoUtils.parseIpAddress(record.host) : null;
                // Only an address that parses from the cached host and also appears in the given
                // list is remembered.
                if (resolved != null && addresses.contains(resolved)) {
                    this.lastAttempt = new AppRuntimeHelper(domain, record.host, resolved, 27);
                }
            }
        } catch (RuntimeException ignored) {}
    }

    @Override
    public final void a(j_2 call, InetSocketAddress address, Proxy proxy, IOException error) {
        try {
            AppRuntimeHelper attempt = this.lastAttempt;
            // Cooldown applies only to DIRECT attempts whose failing address equals the remembered
            // one. Proxied attempts leave the tracker untouched.
            if (!((n_2) call).r && proxy.type() == Proxy.Type.DIRECT && attempt != null
                    && ((InetAddress) attempt.tertiary).equals(address.getAddress())) {
                this.tracker.addCooldown((String) attempt.primary, (String) attempt.secondary);
            }
        } catch (RuntimeException ignored) {}
    }
}
