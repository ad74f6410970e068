/*
 * Central singleton for VPN connection state. It holds the server list and titles, the current
 * server, title and connect result, the settings used to detect the user's country, and a token
 * slot guarded by lock. The country checks combine the allowed, blocked and excluded sets from
 * CountryRules with currentCountry, and isVpnAdShown builds on them. updateConnectStep and
 * setTitle keep connectResult, currentServer and connState consistent, while checkAndUpdate,
 * readDuration and resetLocks go through the TokenSlot behind lock. All fields are public.
 */
package app.teltetor;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import app.auth.AuthManager;
import app.auth.SubscriptionInfo2;
import app.base2.ExceptionLogger;
import app.billing.SubscriptionCache;
import app.billing.TokenSlot;
import app.callbacks.VpnUtils;
import app.config.ServerRequestTask;
import app.connectflow.ConnectFlags;
import app.device.QueryInterceptor;
import app.monitor.SessionMonitor;
import app.remote2.RemoteConfigManager;
import app.server.ServerSelector;
import app.wrapper.TaggedWrapper;

import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.ui.model.ConnectResult;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerRemote;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class VpnManager {
    public static VpnManager instance;
    public Context context;
    /**
     * Replaced or updated by updateConnectStep; isVpnAdShown reads its step and server.
     */
    public ConnectResult connectResult;
    public ArrayList pendingServers;
    /**
     * Starts at 1, and while it is 1, hasServerList reports false even with servers loaded.
     */
    public int requestMode = 1;
    public final AtomicBoolean requestRunning = new AtomicBoolean(false);
    public int lastRequestMode = 1;
    public final AtomicBoolean refreshRunning = new AtomicBoolean(false);
    public final RequestGuard requestGuard = new RequestGuard();
    /**
     * Refers to the AtomicBoolean that requestGuard holds at construction. It must stay declared
     * after requestGuard, because field initializers run in order.
     */
    public final AtomicBoolean guardActive = requestGuard.active;
    public final ConnectState connState = new ConnectState();
    public final SessionMonitor sessionMonitor = new SessionMonitor();
    public final QueryInterceptor settings = new QueryInterceptor();
    /**
     * Fetches the server list (/api/device/, then /api/server/short/A/) and applies it here.
     */
    public final ServerRequestTask pendingStore = new ServerRequestTask();
    public int apiFailCount;
    /**
     * 16 random letters and digits made at start-up.
     */
    public String randomId = "";
    /**
     * The account name restored at start-up while its stored expiry lies ahead.
     */
    public String account = "";
    /**
     * The device step's kind; 100 after a 401 answer.
     */
    public int requestKind;
    /**
     * Consumed by the next reconnect, which then starts one server before the selected one.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);
    public ArrayList extraServers = new ArrayList();
    /**
     * Set while a server list fetch runs.
     */
    public final AtomicBoolean fetching = new AtomicBoolean(false);
    /**
     * Set while a full-screen ad shows.
     */
    public final AtomicBoolean flagAtomic = new AtomicBoolean(false);
    public final AtomicBoolean flagOn = new AtomicBoolean(true);
    public final AtomicLong counter = new AtomicLong(0L);
    public final HashSet usedSet = new HashSet();
    public final HashSet otherSet = new HashSet();
    /**
     * The server time that /api/device/ reported, and the local time when it arrived (lastCheckMs):
     * the server time now is connectStartMs + (now - lastCheckMs).
     */
    public long connectStartMs;
    public long lastCheckMs;
    public long connectDoneMs;
    public long lastRequestMs;
    public String text = "";
    public ArrayList serverList = new ArrayList();
    public LinkedHashMap<String, HaloServerTitle> titleMap = new LinkedHashMap<>();
    public HaloServer currentServer = null;
    public HaloServerTitle currentTitle = null;
    public Boolean cachedVpnAd = null;
    public int connectStep = 0;
    public int connectType = 0;
    public int retries = 0;
    public String planKey = "";
    public HaloServerTitle defaultTitle = null;
    /**
     * Its target is used as a TokenSlot, and checkAndUpdate, resetLocks and readDuration all
     * synchronize on this wrapper.
     */
    public final TaggedWrapper lock = new TaggedWrapper(19);
    public final ConnectFlags flagHolder = new ConnectFlags();

    /**
     * The default language is en-GB, and VPN use starts disallowed until something sets
     * vpnAllowed.
     */
    public VpnManager() {
        settings.language = "en-GB";
        settings.deviceId = "";
        settings.appVersion = "";
        settings.simCountry = "";
        settings.deviceCountry = "";
        settings.serverCountry = "";
        settings.vpnAllowed = false;
    }

    /**
     * Fills the decrypt fields from their encrypted counterparts using the same key, and a null
     * server or key does nothing. The password is always decrypted; the other three only when
     * non-blank, so a blank one keeps whatever decrypted value it had. An exception is logged and
     * stops the sequence, leaving the later fields untouched.
     */
    public static void decryptServerFields(HaloServer server, String key) {
        if (server != null && key != null) {
            try {
                server.decryptPassword = VpnUtils.decryptAes(server.password, key);
                if (VpnUtils.isNotBlankString(server.serverShortId)) {
                    server.decryptShortId = VpnUtils.decryptAes(server.serverShortId, key);
                }
                if (VpnUtils.isNotBlankString(server.passwordIk)) {
                    server.decryptPasswordIk = VpnUtils.decryptAes(server.passwordIk, key);
                }
                if (VpnUtils.isNotBlankString(server.passwordXray)) {
                    server.decryptPasswordXray = VpnUtils.decryptAes(server.passwordXray, key);
                }
                if (VpnUtils.isNotBlankString(server.passwordObfs)) {
                    server.decryptPasswordObfs = VpnUtils.decryptAes(server.passwordObfs, key);
                }
            } catch (Exception e) {
                ExceptionLogger.logException(e);
            }
        }
    }

    /**
     * Lazily creates the single instance, synchronized on the class so concurrent first calls
     * share one object.
     */
    public static synchronized VpnManager getInstance() {
        if (instance == null) {
            instance = new VpnManager();
        }
        return instance;
    }

    /**
     * Maps request modes 1 and 2 to their own labels and any other value to the default label.
     */
    public static String requestTypeName(final int i) {
        return switch (i) {
            case 1 -> "静默请求";
            case 2 -> "vpn连接后请求";
            default -> "普通请求";
        };
    }

    /**
     * True when isAllowedCountry fails, the country passes isBlockedCountry, no ad country list is
     * configured, or the connection is at step 6 on a server whose country code appears in
     * vpnAdCountry. The last test is a substring match on the raw string, so with "US,GB" a code
     * of "GB" matches.
     */
    public static boolean isVpnAdShown() {
        HaloServerRemote loadRemote = RemoteConfigManager.loadRemote();
        String vpnAdCountry = loadRemote != null ? loadRemote.vpnAdCountry : null;
        if (vpnAdCountry == null) {
            vpnAdCountry = "";
        }
        return !getInstance().isAllowedCountry() || getInstance().isBlockedCountry() || TextUtils.isEmpty(vpnAdCountry) || (getInstance().connectResult != null && getInstance().connectResult.connectStep == 6 && getInstance().connectResult.server != null && vpnAdCountry.contains(getInstance().connectResult.server.serverCountryCode));
    }

    /**
     * Resets the TokenSlot under lock, then the subscription cache's slot under the cache's
     * monitor. The two locks are taken one after the other, not nested.
     */
    public void resetLocks() {
        synchronized (this.lock) {
            ((TokenSlot) this.lock.target).reset();
        }
        SubscriptionCache cache = SubscriptionCache.instance;
        synchronized (cache) {
            cache.slot.reset();
        }
    }

    /**
     * Returns the slot's generation, read while holding both the wrapper and the slot monitor.
     */
    public long readDuration() {
        long duration;
        synchronized (this.lock) {
            TokenSlot slot = (TokenSlot) this.lock.target;
            synchronized (slot) {
                duration = slot.generation;
            }
        }
        return duration;
    }

    public String currentCountry() {
        // The constructor sets the settings fields to "" so they start non-null.
        return VpnUtils.detectCountry(this.settings.simCountry, this.settings.serverCountry, VpnUtils.getTimezoneCountry(), this.settings.deviceCountry).name;
    }

    /**
     * Returns the smart title's usefulHaloServers, filtered by VIP tier against serverList and the
     * grant cache. With no smart title, or no list on it, returns a new empty list.
     */
    public ArrayList getUsefulServers() {
        if (this.titleMap.containsKey("smart")) {
            HaloServerTitle haloServerTitle = (HaloServerTitle) this.titleMap.get("smart");
            if (haloServerTitle != null && haloServerTitle.usefulHaloServers != null) {
                return ServerSelector.filterByVipTier(haloServerTitle.usefulHaloServers, this.serverList, VpnAccessGrantManager.INSTANCE.hasValidGrantCache());
            }
        }
        return new ArrayList();
    }

    /**
     * An exact, case-sensitive match against three plan keys.
     */
    public boolean isTimedPlan() {
        return "one_week_v2".equals(this.planKey) || "one_month_v2".equals(this.planKey) || "one_year_v2".equals(this.planKey);
    }

    /**
     * True for a logged-in user on the free tier, a timed plan, or a valid access grant. The
     * checks run in that order and stop at the first true one.
     */
    public boolean isPaidAccess() {
        return (AuthManager.getInstance().isLoggedIn() && AuthManager.getInstance().isFreeTier()) || isTimedPlan() || VpnAccessGrantManager.INSTANCE.hasValidGrant();
    }

    /**
     * The loop removes blocked codes from a copy of allowedCountries. The result is true when the
     * current country is allowed and not blocked.
     */
    public boolean isBlockedCountry() {
        final HashSet allowedCountries = new HashSet(CountryRules.getInstance().allowedCountries);
        Iterator it = CountryRules.getInstance().blockedCountries.iterator();
        while (it.hasNext()) {
            allowedCountries.remove((String) it.next());
        }
        return allowedCountries.contains(currentCountry().toUpperCase());
    }

    /**
     * A direct membership test in the blocked set, unlike isBlockedCountry, which tests the
     * allowed set minus the blocked codes.
     */
    public boolean isInBlockedSet() {
        return CountryRules.getInstance().blockedCountries.contains(currentCountry().toUpperCase());
    }

    /**
     * requestMode is read through getInstance rather than this, so it reflects the singleton's
     * mode.
     */
    public boolean hasServerList() {
        ArrayList arrayList = this.serverList;
        return arrayList != null && arrayList.size() > 0 && getInstance().requestMode != 1;
    }

    /**
     * The loops remove allowed and blocked codes from a copy of excludedCountries. Example:
     * excluded {IR, TR} with allowed {TR} leaves {IR}, so "ir" gives true and "TR" gives false. If
     * nothing is left, every country passes.
     */
    public boolean isAllowedCountry() {
        final HashSet excludedCountries = new HashSet(CountryRules.getInstance().excludedCountries);
        Iterator it = CountryRules.getInstance().allowedCountries.iterator();
        while (it.hasNext()) {
            excludedCountries.remove((String) it.next());
        }
        Iterator it2 = CountryRules.getInstance().blockedCountries.iterator();
        while (it2.hasNext()) {
            excludedCountries.remove((String) it2.next());
        }
        return excludedCountries.isEmpty() || excludedCountries.contains(currentCountry().toUpperCase());
    }

    public boolean checkAndUpdate(final SubscriptionInfo2 subscriptionInfo2, final long n, final long n2) {
        final TaggedWrapper lock = this.lock;
        // The generation and clock are read before taking the lock. When n differs from the
        // current generation, store is never called, so a stale update never reaches the slot.
        final long generationValue = AuthManager.getInstance().currentGeneration();
        // elapsedRealtime is monotonic and keeps counting through sleep, so the stored time is not
        // affected by wall-clock changes.
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        synchronized (lock) {
            return n == generationValue && ((TokenSlot) lock.target).store(n, n2, elapsedRealtime, subscriptionInfo2);
        }
    }

    /**
     * Returns true when the step changed or a new result was made. Example: at step 6 for domain
     * a, (4, a) sets 4 and returns true, (6, a) returns false, and (3, b) replaces connectResult
     * with b at step 3 and returns true. A null server returns false and changes nothing.
     */
    public boolean updateConnectStep(int connectStep, HaloServer server) {
        if (server == null) {
            return false;
        }
        boolean z = true;
        boolean z2 = false;
        if (connectStep == 4) {
            // Step 4 only applies to a result for the same server that is currently at step 6.
            if (connectResult != null && connectResult.server != null && connectResult.server.serverDomain.equals(server.serverDomain) && connectResult.connectStep == 6) {
                connectResult.connectStep = connectStep;
            } else {
                // A step-4 update that does not match leaves connectResult as it is; z2 stays
                // false, so no new result is made.
                z = false;
            }
        } else if (connectResult != null && connectResult.server != null && connectResult.server.serverDomain.equals(server.serverDomain)) {
            // Receiving the same step again counts as no change, though the step is still written.
            if (connectResult.connectStep == connectStep) {
                z = false;
            }
            connectResult.connectStep = connectStep;
        } else {
            z2 = true;
        }
        if (z2) {
            ConnectResult connectResult = new ConnectResult();
            this.connectResult = connectResult;
            connectResult.server = server;
            connectResult.connectStep = connectStep;
        }
        return z;
    }

    /**
     * Keeps connState.server and currentServer pointing at the same server.
     */
    public void setServer(HaloServer haloServer) {
        connState.server = haloServer;
        currentServer = haloServer;
    }

    public void resetState() {
    }

    /**
     * Acts only on a non-null title whose key differs from the current one, or when z forces it.
     * It then takes the title's connectType and clears the retry count, the pending selection and
     * the current server. It also sets each server's currentProtocolIndex back to 0.
     */
    public void setTitle(HaloServerTitle haloServerTitle, boolean z) {
        if (haloServerTitle != null) {
            if (this.currentTitle == null || !haloServerTitle.getKey().equals(this.currentTitle.getKey()) || z) {
                this.connectType = haloServerTitle.connectType;
                this.currentTitle = haloServerTitle;
                connState.retryCount = 0;
                connState.selectionPending = false;
                setServer(null);
                if (haloServerTitle.haloServers != null) {
                    Iterator<HaloServer> it = haloServerTitle.haloServers.iterator();
                    while (it.hasNext()) {
                        it.next().currentProtocolIndex = 0;
                    }
                }
            }
        }
    }
}
