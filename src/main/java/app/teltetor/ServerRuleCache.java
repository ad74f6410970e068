/*
 * Process-wide cache of per-domain records, held in a snapshot that expires at a wall-clock time.
 * It also keeps cooldowns that hide a record for five minutes after addCooldown. lookup and
 * addCooldown synchronize on the instance and normalize the domain first. A cooldown applies only
 * while its token equals the record's value, so a record with a different value is returned
 * despite an old cooldown.
 */
package app.teltetor;

import app.billing.ClockSource;
import app.core.BitSetDelegate;
import app.proxy2.CachedRecord;

import android.os.SystemClock;

import apksig.MiscHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerRuleCache {

    public static volatile ServerRuleCache instance;

    public final ClockSource wallClock;
    public final ClockSource uptimeClock;

    public volatile String source;
    public volatile BitSetDelegate snapshot;
    public final ConcurrentHashMap cooldowns;

    public ServerRuleCache() {
        ClockSource wallClock = new ClockSource(2);
        ClockSource uptimeClock = new ClockSource(3);
        this.source = "local";
        this.snapshot = new BitSetDelegate(Collections.emptyMap(), 0L, 13);
        this.cooldowns = new ConcurrentHashMap();
        this.wallClock = wallClock;
        this.uptimeClock = uptimeClock;
    }

    /**
     * Double-checked locking; the volatile field makes the finished instance visible to other
     * threads.
     */
    public static ServerRuleCache getInstance() {
        if (instance == null) {
            synchronized (ServerRuleCache.class) {
                if (instance == null) {
                    instance = new ServerRuleCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null once the snapshot's expiry time is reached or while a matching cooldown is
     * active. Otherwise it returns the record, or null if the domain has none.
     */
    public synchronized CachedRecord lookup(String domain) {
        BitSetDelegate snapshot = this.snapshot;
        this.wallClock.getClass();
        long current = System.currentTimeMillis();
        if (current >= snapshot.getLongValue()) {
            return null;
        }

        String normalized = normalizeDomain(domain);
        Map domainMap = (Map) snapshot.getTarget();
        CachedRecord record = (CachedRecord) domainMap.get(normalized);
        CacheEntry cooldown = (CacheEntry) this.cooldowns.get(normalized);

        // Expiry uses the wall clock, but cooldowns use elapsedRealtime, so changing the device
        // clock does not shorten or stretch a cooldown. The two-argument remove deletes the
        // expired cooldown only if it is still the same entry.
        if (record != null && cooldown != null && Objects.equals(record.value, cooldown.value)) {
            this.uptimeClock.getClass();
            long now = SystemClock.elapsedRealtime();
            if (now < cooldown.until) {
                return null;
            }
            this.cooldowns.remove(normalized, cooldown);
        }

        return record;
    }

    public synchronized void addCooldown(String domain, String token) {
        String normalized = normalizeDomain(domain);
        BitSetDelegate snapshot = this.snapshot;
        Map domainMap = (Map) snapshot.getTarget();
        CachedRecord record = (CachedRecord) domainMap.get(normalized);
        // Ignored unless the current snapshot holds a record for the domain with exactly this
        // token and the snapshot has not expired.
        if (record == null || !Objects.equals(record.value, token)) {
            return;
        }

        this.wallClock.getClass();
        if (System.currentTimeMillis() >= snapshot.getLongValue()) {
            return;
        }

        this.uptimeClock.getClass();
        long now = SystemClock.elapsedRealtime();

        CacheEntry current = (CacheEntry) this.cooldowns.get(normalized);
        // An active cooldown for the same token is not extended. Otherwise a new one lasting
        // 300000 ms replaces it; with now at 1000 it ends at 301000.
        if (current != null
                && Objects.equals(current.value, token)
                && now < current.until) {
            return;
        }

        long cooldownEnd = now + 300_000L;
        this.cooldowns.put(normalized, new CacheEntry(token, cooldownEnd));
    }

    public static String normalizeDomain(String domain) {
        // Null becomes the empty string. Otherwise the domain is trimmed, lowercased in the US
        // locale, and passed through substringTrimmed until it no longer ends with a dot.
        if (domain == null) return "";

        String result = domain.trim().toLowerCase(Locale.US);
        while (result.endsWith(".")) {
            result = MiscHelpers.substringTrimmed(1, 0, result);
        }

        return result;
    }

    /**
     * Equal only when the sizes match and each key of a maps to a non-null record in b with an
     * equal value. A null record on either side counts as different.
     */
    public static boolean sameRules(Map a, HashMap b) {
        if (a.size() != b.size()) return false;

        for (Map.Entry entry : (Set<Map.Entry>) a.entrySet()) {
            CachedRecord rule = (CachedRecord) entry.getValue();
            CachedRecord other = (CachedRecord) b.get(entry.getKey());

            if (rule == null || other == null) return false;
            if (!Objects.equals(rule.value, other.value)) return false;
        }

        return true;
    }
}
