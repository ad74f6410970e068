package app.proxy2;

import app.teltetor.AppRuntimeHelper;
import app.teltetor.ServerRuleCache;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

/**
 * Records the cached host for a domain when it is among the addresses given to dnsEnd. If a later
 * direct connect fails on that same address, the rule host goes on cooldown. RuntimeExceptions are
 * swallowed in both hooks.
 */
public final class ProxyFallbackListener extends EventListener {
    public final ServerRuleCache tracker;
    public volatile AppRuntimeHelper lastAttempt;

    public ProxyFallbackListener(ServerRuleCache tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void dnsEnd(Call call, String domain, List<InetAddress> addresses) {
        // Cleared first, so a record from an earlier call never survives a lookup that does not
        // match.
        this.lastAttempt = null;
        try {
            if (call.request().url().host().equalsIgnoreCase(domain)) {
                CachedRecord record = this.tracker.lookup(domain);
                InetAddress resolved = record != null && InetAddresses.isInetAddress(record.value) ? InetAddresses.forString(record.value) : null;
                // Only an address that parses from the cached host and also appears in the given
                // list is remembered.
                if (resolved != null && addresses.contains(resolved)) {
                    this.lastAttempt = new AppRuntimeHelper(domain, record.value, resolved, 27);
                }
            }
        } catch (RuntimeException ignored) {}
    }

    @Override
    public final void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException error) {
        try {
            AppRuntimeHelper attempt = this.lastAttempt;
            // Cooldown applies only to DIRECT attempts whose failing address equals the remembered
            // one. Proxied attempts leave the tracker untouched.
            if (!call.isCanceled() && proxy.type() == Proxy.Type.DIRECT && attempt != null
                    && ((InetAddress) attempt.tertiary).equals(address.getAddress())) {
                this.tracker.addCooldown((String) attempt.primary, (String) attempt.secondary);
            }
        } catch (RuntimeException ignored) {}
    }
}
