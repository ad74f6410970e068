/*
 * Keeps one VPN access grant per identity scope and the VIP server list that the grant unlocks.
 * The scope is a hashed device id, or a hashed user and device id when logged in. The grant, its
 * expiry, its scope and the cached VIP list live in MMKV, and new grants are requested over
 * OkHttp. Attach, EventBus events, server list updates and the VIP location screen are reposted to
 * the main thread, then pass through refreshIdentityState, which wipes stored data and bumps
 * counters when the scope or auth generation changes. Async answers carry the sequence,
 * generation, auth epoch, identity and grant they started with, and are dropped once those stop
 * matching.
 */
package com.fenrivel.haloswan.pay.access;

import app.glue.MediaLoadData;
import app.glue.PasswordChangeController;

import app.core.BitSetDelegate;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.retry.RetryState;

import app.adapter.TaggedAdapter;

import app.vpn.VpnTaskRunnable;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.ui.model.HaloServer;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.auth.AuthManager;
import app.auth.SubscriptionInfo2;


import app.callbacks.JsonUtils;

import app.authflow.PollCallback;

import app.vpn.server.AccessResultCallback;
import app.vpn.server.AccessTask;
import app.vpn.server.AccessUpdateTask;
import app.vpn.server.CacheKey;
import app.vpn.server.ExpiryFilter;
import app.vpn.server.ServerJsonSerializer;
import app.vpn.server.ServerLists;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.strongswan.android.utils.SignUtils;

import app.pendinglink.HttpClients;
import app.pendinglink.SubscriptionCache;

import app.cache.CacheRecord;
import com.fenrivel.haloswan.pay.TierResolver;

import app.factory.HaloUtils;

import pay.model.AccountStateChanged;
import pay.model.DeviceSubscriptionsUpdated;
import pay.model.EntitlementsChanged;
import pay.model.EntitlementsPollFinished;
import pay.model.ServerStepChanged;
import pay.model.SessionKicked;

import app.teltetor.VpnManager;

/**
 * Used through the single INSTANCE. Its public fields are the shared state, read and written by
 * its own methods and by the task and callback classes that are handed this instance. Entry points
 * that check the looper repost themselves to the main thread before they touch that state.
 */
public final class VpnAccessGrantManager {

    /** What the VIP location screen should show. */
    public enum VipLocationRecoveryResult {
        /**
         * Returned when the grant's VIP list is vouched for by the entitlement cache and either
         * the server list holds a VIP server or the last load came back empty.
         */
        LIST_READY,
        /**
         * A VIP or general server list request was just started or is already running.
         */
        LIST_LOADING,
        /**
         * A VIP list load was started again after the previous one ended as FAILED.
         */
        LIST_RETRYING,
        /**
         * Returned off the main thread, while detached, or while a grant or entitlement check is
         * running or was just started.
         */
        ENTITLEMENT_CHECKING,
        /**
         * There is no paid access and the identity counts as free: the anonymous gate reached
         * FREE, or a pending grant window for this identity is still open.
         */
        CONFIRMED_FREE,
        /**
         * Fallback when nothing could be shown or started, for example while a throttle or the
         * backoff deadline blocks a new request.
         */
        TEMPORARILY_UNAVAILABLE
    }

    /**
     * Holds the grant string; it is valid only together with the expiry and scope keys below.
     */
    private static final String KEY_ACCESS_GRANT = "hp_vpn_access_grant_v1";
    /**
     * Expiry of the grant in wall-clock milliseconds; hasValidGrant compares it with
     * System.currentTimeMillis.
     */
    private static final String KEY_ACCESS_GRANT_EXP = "hp_vpn_access_grant_exp_v1";
    /**
     * Identity string the stored grant belongs to. refreshIdentityState wipes every other key in
     * this group when it differs from the current identity.
     */
    private static final String KEY_ACCESS_GRANT_SCOPE = "hp_vpn_access_grant_scope_v1";
    /**
     * The five VIP list keys are written together by onVipServersLoaded and removed together by
     * clearVipServerCache and on a scope change.
     */
    private static final String KEY_VIP_SERVER_JSON = "hp_vip_server_json_v1";
    private static final String KEY_VIP_SERVER_EXP = "hp_vip_server_exp_v1";
    private static final String KEY_VIP_SERVER_EPOCH = "hp_vip_server_epoch_v1";
    private static final String KEY_VIP_SERVER_SCOPE = "hp_vip_server_scope_v1";
    private static final String KEY_VIP_SERVER_AES_KEY = "hp_vip_server_aes_key_v1";

    public static final VpnAccessGrantManager INSTANCE = new VpnAccessGrantManager();

    /**
     * Set whenever the stored grant or scope is wiped, and cleared only when applyGrantResponse
     * stores a new grant. While it is set, onServerStep posts a state update instead of restoring
     * the VIP cache.
     */
    public volatile boolean grantInvalidated;
    /**
     * Read by resolveVipLocationRecovery as a sign that a list is on its way, and by onServerStep
     * before it restores the cached VIP list.
     */
    public boolean serverRefreshPending;
    /**
     * hasValidGrant returns false while this is false, so every grant-dependent path is off until
     * it is set.
     */
    public volatile boolean sessionActive;
    public volatile boolean attached;
    /**
     * Together with grantIdentity, this forms a pending grant window: requestGrant skips work
     * while the window's identity is the active one and this wall-clock time lies in the future.
     * clearPendingGrant closes it.
     */
    public volatile long pendingGrantExpiresAt;
    /**
     * Number of consecutive backoffRetry calls since the last resetBackoff. It picks the backoff
     * interval.
     */
    public volatile int retryCount;
    /**
     * elapsedRealtime before which resolveVipLocationRecovery starts no new entitlement check. It
     * is pushed 10 s ahead on each check.
     */
    public long nextEntitlementCheckAt;
    /**
     * Guards the general server list request started by resolveVipLocationRecovery. requestEpoch
     * is handed to its callback, and nextListRequestAt spaces these requests 10 s apart.
     */
    public boolean listRequestPending;
    public long requestEpoch;
    public long nextListRequestAt;
    /**
     * Snapshot of requestGuard.epoch taken when a grant request starts. If it differs when the
     * request finishes, a forced refresh or reset happened in between.
     */
    public long requestGuardEpoch;
    /**
     * The 12 s timeout of the anonymous free check. Removed from the handler by cancelTimeoutTask.
     */
    public AccessUpdateTask timeoutTask;
    /**
     * elapsedRealtime deadline of the anonymous free check. onGrantResult accepts a FREE answer
     * only before it.
     */
    public long grantRequestDeadline;
    /**
     * Bumped by forced refreshes and scope resets, so onGrantResult ignores answers that belong to
     * an earlier generation.
     */
    public long generation;
    /**
     * Incremented for each grant HTTP request and on every reset. onGrantRequestFinished ignores
     * any answer whose sequence is no longer this value.
     */
    public long requestSeq;
    /**
     * elapsedRealtime before which non-forced grant requests are skipped. Zero means no backoff is
     * active.
     */
    public long retryNotBefore;
    /**
     * The grant call in flight. A scope reset cancels it.
     */
    public Call inFlightCall;
    /**
     * Flipped with compareAndSet so that at most one grant HTTP request runs at a time.
     */
    public final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    /**
     * Flipped with compareAndSet so that at most one VIP list load runs at a time.
     */
    public final AtomicBoolean vipListLoading = new AtomicBoolean(false);
    public final AtomicBoolean refreshScheduled = new AtomicBoolean(false);
    /**
     * Every main-thread repost and delayed task in this class goes through this handler. That is
     * why removeCallbacks can cancel them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * scheduleExpiryRefresh posts these two tasks, one at grant expiry and one an hour before it.
     * backoffRunnable fires when the backoff ends.
     */
    public final AccessTask expiryRunnable = new AccessTask(this, 6);
    public final AccessTask preExpiryRunnable = new AccessTask(this, 7);
    public final AccessTask backoffRunnable = new AccessTask(this, 8);
    /**
     * Gate for logged-out devices, holding a state and a ticket counter. Bumping the counter
     * invalidates an outstanding free check, because onGrantResult only accepts the latest ticket.
     */
    public final AnonymousGrantGate grantGate;
    /**
     * Subscription keys of expiry, identity and id that already triggered a recheck, capped at 128
     * entries. Guarded by synchronizing on the set itself.
     */
    public final Set inventoryCache;
    /**
     * Holds an epoch, a busy flag and lastRequestAt. While busy is true, requestGrant and the
     * screen's entitlement check stand still.
     */
    public final RetryState requestGuard;
    /**
     * Its label keeps the last state key that publishState compared against.
     */
    public final ServerJsonSerializer stateKeyTracker;
    /**
     * Posted 300 ms after a forced refresh, or again when a grant request finished during one.
     */
    public final AccessTask retryRunnable;
    /**
     * Starts at -1 so the first refreshIdentityState does not count as an account change.
     */
    public long lastAccountEpoch;
    /**
     * A deferred inventory recheck, as scope and auth epoch. runPendingRecheck consumes it after
     * the grant request in flight finishes.
     */
    public String pendingScope;
    public long pendingSubscriptionEpoch;
    /**
     * Latest non-empty server list snapshot with a rising sequence number. Accessed under its own
     * lock.
     */
    public final TaggedAdapter vipListStore;
    /**
     * Grant, scope, auth epoch and last sync time of the last successful VIP list load.
     * hasVipServerCache trusts the grant only while this vouches for it.
     */
    public final PasswordChangeController entitlementCache;
    public final AccessTask listRetryRunnable;
    public final AccessTask grantRetryRunnable;
    /**
     * Scope key last accepted by refreshIdentityState, empty until the first call. hasValidGrant
     * requires it to equal currentIdentity.
     */
    public volatile String activeIdentity;
    public volatile String grantIdentity;
    /**
     * Outcome of the last VIP list load. EMPTY and FAILED steer the decision in
     * resolveVipLocationRecovery.
     */
    public VipLocationRecoveryPolicy.ListState vipListState;

    /**
     * Gives the gate, guard and entitlement cache their starting values. A value of -1 marks
     * "never happened" for timestamps and epochs.
     */
    public VpnAccessGrantManager() {
        AnonymousGrantGate gate = new AnonymousGrantGate();
        gate.state = AnonymousGrantGate.State.UNCHECKED;
        grantGate = gate;
        inventoryCache = new HashSet<>();
        RetryState guard = new RetryState();
        // With -1, scheduleGrantRecheck applies no 60 s cool-down to the first recheck.
        guard.lastRequestAt = -1L;
        requestGuard = guard;
        stateKeyTracker = new ServerJsonSerializer();
        retryRunnable = new AccessTask(this, 9);
        lastAccountEpoch = -1L;
        pendingScope = "";
        pendingSubscriptionEpoch = -1L;
        vipListStore = new TaggedAdapter(24, false);
        PasswordChangeController cache = new PasswordChangeController(3);
        cache.grant = "";
        cache.scope = "";
        cache.lastSyncMs = -1L;
        entitlementCache = cache;
        listRetryRunnable = new AccessTask(this, 10);
        grantRetryRunnable = new AccessTask(this, 11);
        activeIdentity = "";
        grantIdentity = "";
        vipListState = VipLocationRecoveryPolicy.ListState.IDLE;
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, which is always 64 characters. It
     * returns an empty string if hashing throws.
     */
    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (int i = 0, length = digest.length; i < length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as
                // "ff" rather than a negative number.
                builder.append(String.format("%02x", Integer.valueOf(digest[i] & 0xff)));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Finish hook for a grant HTTP request. An answer from a superseded request (the sequence
     * moved on) changes nothing. Otherwise the in-flight markers are released.
     */
    public static void onGrantRequestFinished(VpnAccessGrantManager manager, long seq, String identity, long authEpoch,
            String deviceId) {
        if (seq != manager.requestSeq) {
            return;
        }
        manager.requestInFlight.set(false);
        manager.inFlightCall = null;
        // The guard epoch is unchanged, so no forced refresh intervened. A request whose auth
        // epoch, device id or identity went stale triggers a full recovery. A current one arms the
        // next backoff step and runs any deferred inventory recheck.
        if (manager.requestGuardEpoch == manager.requestGuard.epoch) {
            if (!manager.isGrantRequestCurrent(authEpoch, identity, deviceId)) {
                manager.recoverGrantState();
                return;
            }
            manager.backoffRetry();
            manager.runPendingRecheck();
            return;
        }
        // A forced refresh happened meanwhile: run it again shortly.
        manager.mainHandler.removeCallbacks(manager.retryRunnable);
        manager.mainHandler.postDelayed(manager.retryRunnable, 300L);
    }

    /**
     * Also requires the exact stored grant and expiry, so an answer made for a replaced grant is
     * rejected even when the identity is the same.
     */
    public static boolean isGrantStillCurrent(VpnAccessGrantManager manager, String identity, String grant, long expiry) {
        if (identity.equals(currentIdentity()) && manager.hasValidGrant()) {
            MMKV mmkv = MMKV.defaultMMKV();
            if (grant.equals(mmkv.decodeString(KEY_ACCESS_GRANT, "")) && expiry == mmkv.decodeLong(KEY_ACCESS_GRANT_EXP)) {
                return true;
            }
        }
        return false;
    }

    // Scope key: hashed device id, or hashed user id and device id when logged in.
    public static String currentIdentity() {
        String rawDeviceId = VpnManager.getInstance().settings.deviceId;
        String deviceId = rawDeviceId == null ? "" : rawDeviceId.trim();
        // An empty device id, or a logged-in user without a user id, yields "". Callers treat that
        // as no identity and stop. For example, device id " abc " while logged out becomes
        // "device:" plus the hash of "abc".
        if (!deviceId.isEmpty()) {
            AuthManager auth = AuthManager.getInstance();
            if (!auth.isLoggedIn()) {
                return "device:" + sha256Hex(deviceId);
            }
            String rawUserId = auth.getUserId();
            String userId = rawUserId == null ? "" : rawUserId.trim();
            if (!userId.isEmpty()) {
                return "user:" + sha256Hex(userId + "|" + deviceId);
            }
        }
        return "";
    }

    /**
     * Scans the current VpnManager list for a non-null server whose type is "vip", ignoring case.
     * A null list gives false.
     */
    public static boolean hasVipServer() {
        ArrayList servers = VpnManager.getInstance().serverList;
        if (servers != null) {
            for (int i = 0, size = servers.size(); i < size; i++) {
                HaloServer server = (HaloServer) servers.get(i);
                if (server != null && "vip".equalsIgnoreCase(server.serverType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * onServerStep does nothing while connectStep holds one of these six values.
     */
    public static boolean isTransitionStep(int step) {
        return step == 8 || step == 5 || step == 6 || step == 7 || step == 9 || step == 10;
    }

    /**
     * Decides what the VIP location screen shows, and may start the request that moves it forward.
     * It must run on the main thread and after attach.
     */
    public final VipLocationRecoveryResult resolveVipLocationRecovery() {
        VipLocationRecoveryPolicy.Decision retryDecision = VipLocationRecoveryPolicy.Decision.RETRY_LIST;
        VipLocationRecoveryResult unavailable =
                VipLocationRecoveryResult.TEMPORARILY_UNAVAILABLE;
        VipLocationRecoveryResult checking =
                VipLocationRecoveryResult.ENTITLEMENT_CHECKING;
        VipLocationRecoveryResult loading =
                VipLocationRecoveryResult.LIST_LOADING;
        // Off the main thread, the work is reposted and the caller gets ENTITLEMENT_CHECKING for
        // now.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new AccessTask(this, 0));
            return checking;
        }
        if (!attached) {
            return checking;
        }

        // Brings the identity up to date first, so the grant checks below see the current scope.
        refreshIdentityState();
        boolean validGrant = hasValidGrant();
        boolean paidAccess = VpnManager.getInstance().isPaidAccess();
        // With a valid grant but no server time yet, loadVipServers would refuse. A general server
        // list request is started instead, at most once every 10 s. If a request is running, the
        // caller is told the list is loading.
        if (validGrant && (VpnManager.getInstance().connectStartMs <= 0L || VpnManager.getInstance().lastCheckMs <= 0L)) {
            if (listRequestPending) {
                return loading;
            }
            long now = SystemClock.elapsedRealtime();
            if (now >= nextListRequestAt) {
                listRequestPending = true;
                // The pre-increment gives this request a new epoch. The BitSetDelegate callback
                // receives it, and a reset bumps requestEpoch again.
                long epoch = ++requestEpoch;
                nextListRequestAt = now + 10_000L;
                BitSetDelegate callback = new BitSetDelegate(this, epoch, 7);
                try {
                    VpnManager vpnManager = VpnManager.getInstance();
                    vpnManager.pendingStore.startRequest(vpnManager, 0, 0, false, false, callback);
                    return loading;
                } catch (RuntimeException e) {
                    listRequestPending = false;
                    return unavailable;
                }
            }
        } else {
            // The list counts as ready once the grant's list is vouched for and either a VIP
            // server is present or the last load returned no servers.
            boolean vipListReady = hasVipServerCache()
                    && (hasVipServer() || vipListState == VipLocationRecoveryPolicy.ListState.EMPTY);
            boolean confirmedFree;
            // A free verdict is trusted only when nothing has moved since it was made: same
            // identity, same auth generation, and no grant request running or blocked.
            if (attached
                    && !TextUtils.isEmpty(activeIdentity)
                    && activeIdentity.equals(currentIdentity())
                    && lastAccountEpoch == AuthManager.getInstance().currentGeneration()
                    && !requestInFlight.get()
                    && !requestGuard.busy) {
                String pendingIdentity = grantIdentity;
                long pendingExpiry = pendingGrantExpiresAt;
                String identity = activeIdentity;
                long now = System.currentTimeMillis();
                // && binds tighter than ||, so FREE from the gate is enough by itself. Otherwise
                // the pending window must belong to this identity and lie in the future.
                confirmedFree = identity != null && !identity.isEmpty() && identity.equals(pendingIdentity)
                        && pendingExpiry > now
                        || grantGate.state == AnonymousGrantGate.State.FREE;
            } else {
                confirmedFree = false;
            }
            boolean vipListPending = vipListLoading.get() || serverRefreshPending;
            VipLocationRecoveryPolicy.ListState state = vipListState;
            VipLocationRecoveryPolicy.Decision decision = VipLocationRecoveryPolicy.Decision.VERIFY_ENTITLEMENT;
            // Checked in order: a ready list, then a valid grant (wait, retry after FAILED, or
            // request), then free without paid access. Anything else falls to VERIFY_ENTITLEMENT
            // in the default branch.
            if (vipListReady) {
                decision = VipLocationRecoveryPolicy.Decision.USE_CURRENT_LIST;
            } else if (validGrant) {
                if (vipListPending) {
                    decision = VipLocationRecoveryPolicy.Decision.WAIT_FOR_LIST;
                } else if (state == VipLocationRecoveryPolicy.ListState.FAILED) {
                    decision = retryDecision;
                } else {
                    decision = VipLocationRecoveryPolicy.Decision.REQUEST_LIST;
                }
            } else if (!paidAccess && confirmedFree) {
                decision = VipLocationRecoveryPolicy.Decision.OPEN_SUBSCRIPTION;
            }
            switch (decision) {
                case USE_CURRENT_LIST:
                    return VipLocationRecoveryResult.LIST_READY;
                case WAIT_FOR_LIST:
                    return loading;
                case RETRY_LIST:
                case REQUEST_LIST: {
                    boolean retrying = decision == retryDecision;
                    // A true return means a VIP load was sent. A false one with the loading flag
                    // set means another load already holds it.
                    if (loadVipServers(MMKV.defaultMMKV().decodeString(KEY_ACCESS_GRANT, ""))) {
                        return retrying
                                ? VipLocationRecoveryResult.LIST_RETRYING
                                : loading;
                    }
                    if (vipListLoading.get()) {
                        return loading;
                    }
                    break;
                }
                case OPEN_SUBSCRIPTION:
                    return VipLocationRecoveryResult.CONFIRMED_FREE;
                default: {
                    // A grant request running or blocked by the guard means a check is already
                    // under way.
                    if (requestInFlight.get() || requestGuard.busy) {
                        return checking;
                    }
                    long now = SystemClock.elapsedRealtime();
                    // Starts at most one check per 10 s, and never during backoff. Paid access
                    // forces a full refresh. Otherwise a normal grant request is tried, which may
                    // route a logged-out device through the free check.
                    if (now >= retryNotBefore && now >= nextEntitlementCheckAt) {
                        nextEntitlementCheckAt = now + 10_000L;
                        if (paidAccess) {
                            forceGrantRefresh();
                            return checking;
                        }
                        requestGrant(false);
                        return checking;
                    }
                    break;
                }
            }
        }
        return unavailable;
    }

    /**
     * Reacts to a login or logout on the main thread. A detected reset is published before
     * recoverGrantState restores or requests the grant.
     */
    public final void onAccountChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new AccessTask(this, 2));
            return;
        }
        if (!attached) {
            return;
        }
        if (refreshIdentityState()) {
            postStateUpdate();
        }
        recoverGrantState();
    }

    /**
     * Starts over from a clean grant state. Bumping generation and the gate counter voids any
     * outstanding free check. Bumping the guard epoch makes a grant request in flight take the
     * delayed-retry path in onGrantRequestFinished.
     */
    public final void forceGrantRefresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new AccessTask(this, 4));
            return;
        }
        if (!attached) {
            return;
        }
        boolean reset = refreshIdentityState();
        generation += 1L;
        cancelTimeoutTask();
        grantGate.counter += 1L;
        grantGate.state = AnonymousGrantGate.State.REQUEST_GRANT;
        requestGuard.epoch += 1L;
        // busy blocks requestGrant while set. Within this class, only a scope or account reset in
        // refreshIdentityState clears it.
        requestGuard.busy = true;
        clearPendingGrant();
        resetBackoff();
        if (reset) {
            postStateUpdate();
        }
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, 300L);
    }

    /**
     * A valid grant gets its expiry timers and VIP cache refreshed. If it expires within an hour,
     * for example 30 minutes (1,800,000 ms ≤ 3,600,000), an early recheck is added. Without a
     * valid grant, leftovers are cleared and a new grant is requested.
     */
    public final void recoverGrantState() {
        refreshIdentityState();
        boolean loggedIn = AuthManager.getInstance().isLoggedIn();
        boolean validGrant = hasValidGrant();
        if (hasValidGrant()) {
            long expiry = MMKV.defaultMMKV()
                    .decodeLong(KEY_ACCESS_GRANT_EXP);
            scheduleExpiryRefresh(expiry);
            refreshCachedGrant();
            if (expiry - System.currentTimeMillis() <= 3600000L) {
                scheduleGrantRecheck();
            }
            return;
        }
        clearStoredGrant();
        requestGrant(false);
    }

    /**
     * Synchronized, so concurrent callers see one consistent update of activeIdentity and
     * lastAccountEpoch. Returns true when the scope, the stored scope or the auth generation
     * changed and all request state was reset.
     */
    public final synchronized boolean refreshIdentityState() {
        String identity = currentIdentity();
        if (TextUtils.isEmpty(identity)) {
            return false;
        }
        // An empty previous identity does not count as a change, so the first call after start
        // only adopts the identity.
        boolean scopeChanged = !activeIdentity.isEmpty() && !activeIdentity.equals(identity);
        long newGeneration = AuthManager.getInstance().currentGeneration();
        boolean accountChanged = lastAccountEpoch >= 0L && lastAccountEpoch != newGeneration;
        lastAccountEpoch = newGeneration;
        activeIdentity = identity;
        MMKV mmkv = MMKV.defaultMMKV();
        // On a fresh install the stored scope is "", so the first identity wipes the grant keys
        // and records itself as the scope.
        boolean sameScope = mmkv.decodeString(KEY_ACCESS_GRANT_SCOPE, "")
                .equals(identity);
        if (!sameScope) {
            MMKV.defaultMMKV().removeValuesForKeys(new String[]{
                    KEY_ACCESS_GRANT,
                    KEY_ACCESS_GRANT_EXP,
                    KEY_VIP_SERVER_JSON,
                    KEY_VIP_SERVER_EXP,
                    KEY_VIP_SERVER_EPOCH,
                    KEY_VIP_SERVER_SCOPE,
                    KEY_VIP_SERVER_AES_KEY});
            mmkv.encode(KEY_ACCESS_GRANT_SCOPE, identity);
            grantInvalidated = true;
        }
        if (scopeChanged || !sameScope || accountChanged) {
            // The reset cancels or voids every outstanding piece of work: epochs and sequences
            // move on, the call in flight is cancelled, runnables are removed, and throttles
            // return to zero. Results of earlier requests can then no longer land.
            requestGuard.epoch += 1L;
            requestGuard.busy = false;
            requestGuard.lastRequestAt = -1L;
            mainHandler.removeCallbacks(retryRunnable);
            pendingScope = "";
            pendingSubscriptionEpoch = -1L;
            entitlementCache.clear();
            mainHandler.removeCallbacks(listRetryRunnable);
            mainHandler.removeCallbacks(grantRetryRunnable);
            generation += 1L;
            requestSeq += 1L;
            Call call = inFlightCall;
            if (call != null) {
                call.cancel();
            }
            grantGate.counter += 1L;
            grantGate.state = AnonymousGrantGate.State.UNCHECKED;
            cancelTimeoutTask();
            requestInFlight.set(false);
            vipListLoading.set(false);
            vipListState = VipLocationRecoveryPolicy.ListState.IDLE;
            nextEntitlementCheckAt = 0L;
            listRequestPending = false;
            requestEpoch += 1L;
            nextListRequestAt = 0L;
            refreshScheduled.set(false);
            clearPendingGrant();
            resetBackoff();
            mainHandler.removeCallbacks(expiryRunnable);
            mainHandler.removeCallbacks(preExpiryRunnable);
        }
        return scopeChanged || !sameScope || accountChanged;
    }

    /**
     * Asks for a new grant. force skips the backoff deadline and the valid-grant shortcut. A
     * logged-out device without history first goes through the free check, and everything else
     * ends in the HTTP request below.
     */
    public final void requestGrant(boolean force) {
        AnonymousGrantGate.State requestState = AnonymousGrantGate.State.REQUEST_GRANT;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The lambda reposts with the same force flag, so the main-thread run makes the same
            // decision.
            mainHandler.post(() -> requestGrant(force));
            return;
        }
        if (!attached) {
            return;
        }

        refreshIdentityState();
        if (requestGuard.busy) {
            return;
        }
        String identity = activeIdentity;
        if (TextUtils.isEmpty(identity)) {
            return;
        }

        long now = System.currentTimeMillis();
        boolean validGrant = hasValidGrant();
        if (!force && SystemClock.elapsedRealtime() < retryNotBefore) {
            return;
        }
        String pendingIdentity = grantIdentity;
        long pendingExpiry = pendingGrantExpiresAt;
        // A pending grant window for this identity still in the future makes any new request
        // pointless, even a forced one.
        if (identity != null
                && !identity.isEmpty()
                && identity.equals(pendingIdentity)
                && pendingExpiry > now) {
            return;
        }
        if (!force && validGrant) {
            return;
        }
        if (!AuthManager.getInstance().isLoggedIn()) {
            // The free check applies only to an unforced request from a logged-out device with no
            // grant and no recorded history. A gate already set to REQUEST_GRANT skips it and
            // falls through to HTTP.
            if (!force && !validGrant && !hasPositiveHistory()) {
                AnonymousGrantGate.State state = grantGate.state;
                if (state != requestState) {
                    // Anonymous device without history: ask the pay layer first whether it is free.
                    long ticket;
                    // Only UNCHECKED starts a check. WAITING or FREE yields ticket -1 and returns,
                    // so a second caller does not start a parallel check.
                    if (state != AnonymousGrantGate.State.UNCHECKED) {
                        ticket = -1L;
                    } else {
                        grantGate.state = AnonymousGrantGate.State.WAITING;
                        // The new counter value becomes the ticket. Any later bump makes
                        // onGrantResult ignore this check's answer.
                        ticket = grantGate.counter + 1L;
                        grantGate.counter = ticket;
                    }
                    if (ticket < 0L) {
                        return;
                    }
                    String targetIdentity = activeIdentity;
                    long targetGeneration = generation;
                    long authEpoch = AuthManager.getInstance().currentGeneration();
                    String rawDeviceId = VpnManager.getInstance().settings.deviceId;
                    String targetDeviceId = rawDeviceId != null ? rawDeviceId.trim() : "";
                    // The timeout task and the deadline both use 12 s. The task carries the same
                    // ticket and target data as the callback.
                    grantRequestDeadline = SystemClock.elapsedRealtime() + 12_000L;
                    AccessUpdateTask task = new AccessUpdateTask(this, ticket, targetIdentity, targetGeneration, authEpoch,
                            targetDeviceId);
                    timeoutTask = task;
                    mainHandler.postDelayed(task, 12_000L);
                    try {
                        PayManager.getInstance((Application) SwanApplication.getInstance().getApplicationContext())
                                .refreshPurchases(false, new AccessResultCallback(this, ticket, targetIdentity,
                                        targetGeneration, authEpoch, targetDeviceId));
                    } catch (RuntimeException e) {
                        onGrantResult(ticket, targetIdentity, targetGeneration, authEpoch, targetDeviceId, false, false,
                                false);
                    }
                    return;
                }
            } else {
                // Forced, or the device has a grant or history: any outstanding free check is
                // voided and the gate goes straight to REQUEST_GRANT.
                grantGate.counter += 1L;
                grantGate.state = requestState;
                cancelTimeoutTask();
            }
        }

        // Only one grant HTTP request at a time. A losing caller simply returns.
        if (!requestInFlight.compareAndSet(false, true)) {
            return;
        }
        // lastRequestAt feeds the 60 s cool-down in scheduleGrantRecheck.
        requestGuard.lastRequestAt = SystemClock.elapsedRealtime();
        long seq = ++requestSeq;
        // onGrantRequestFinished later compares this snapshot with the guard epoch to detect a
        // forced refresh in between.
        requestGuardEpoch = requestGuard.epoch;

        AuthManager.getInstance().isLoggedIn();
        String rawDeviceId = VpnManager.getInstance().settings.deviceId;
        String deviceId = rawDeviceId == null ? "" : rawDeviceId.trim();
        // With no device id there is nothing to request. The in-flight flag is released, because
        // it was already taken above.
        if (deviceId.isEmpty()) {
            requestInFlight.set(false);
            return;
        }
        AuthManager auth = AuthManager.getInstance();
        long requestGeneration = auth.currentGeneration();
        try {
            JSONObject body = new JSONObject();
            body.put("client_id", "halo-android");
            body.put("package_name", SwanApplication.getInstance().getPackageName());
            body.put("product", "halo");
            body.put("device_id", deviceId);
            body.put("app_version", 200200);
            Request.Builder builder = new Request.Builder();
            builder.url(SwanApplication.getInstance().configLoader.get("host.vpn-api.example", "https://vpn-api.example") + "/api/v1/vpn-access/grants");
            builder.post(RequestBody.create(body.toString(), HttpClients.jsonMediaType));
            Request request = builder.build();
            // A logged-in user goes through the AuthManager client, and an anonymous device
            // through the shared client.
            Call call = (auth.isLoggedIn() ? AuthManager.getHttpClient() : HttpClients.getHttpClient()).newCall(request);
            inFlightCall = call;
            // The callback carries the sequence, identity, auth generation and device id, so stale
            // answers can be rejected.
            FirebasePerfOkHttpClient.enqueue(call, new PollCallback(this, seq, identity, requestGeneration, deviceId));
        } catch (Exception e) {
            requestInFlight.set(false);
            e.toString();
            backoffRetry();
        }
    }

    /**
     * Forces a grant request early, used near expiry. It is skipped without a valid grant, while
     * another request or the guard is busy, during backoff, and within 60 s of the last request.
     */
    public final void scheduleGrantRecheck() {
        if (!hasValidGrant()
                || requestInFlight.get()
                || requestGuard.busy
                || SystemClock.elapsedRealtime() < retryNotBefore) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime();
        if (requestGuard.lastRequestAt >= 0L
                && elapsed - requestGuard.lastRequestAt < 60_000L) {
            return;
        }
        requestGuard.lastRequestAt = elapsed;
        requestGrant(true);
    }

    /**
     * Restores the cached VIP list for this grant when possible. A list that is still vouched for
     * and was synced less than 45 s ago stops here. A failed restore or an older sync, such as 50
     * s, leads to a new load.
     */
    public final void refreshCachedGrant() {
        MMKV mmkv = MMKV.defaultMMKV();
        String grant = mmkv.decodeString(KEY_ACCESS_GRANT, "");
        if (hasValidGrantCache(mmkv.decodeLong(KEY_ACCESS_GRANT_EXP))) {
            boolean stale;
            PasswordChangeController cache = entitlementCache;
            String scope = activeIdentity;
            long now = SystemClock.elapsedRealtime();
            synchronized (cache) {
                stale = !cache.isValid(now, grant, scope)
                        || now - cache.lastSyncMs >= 45_000L;
            }
            if (!stale) {
                return;
            }
        }
        loadVipServers(grant);
    }

    /**
     * Sends the VIP list request for a grant. Returns true only when it was actually sent. The
     * server time fields must be set, and the grant must be valid and equal to the stored one.
     */
    public final boolean loadVipServers(String grant) {
        if (TextUtils.isEmpty(grant)
                || VpnManager.getInstance().connectStartMs <= 0L
                || VpnManager.getInstance().lastCheckMs <= 0L
                || !hasValidGrant()) {
            return false;
        }
        if (!grant.equals(MMKV.defaultMMKV().decodeString(KEY_ACCESS_GRANT, ""))) {
            return false;
        }
        // Only one load at a time. A concurrent caller gets false and sees the loading flag
        // instead.
        if (!vipListLoading.compareAndSet(false, true)) {
            return false;
        }
        vipListState = VipLocationRecoveryPolicy.ListState.LOADING;

        // Scope, grant expiry and auth epoch are captured now, so isVipRequestCurrent can test the
        // answer against them later.
        String scope = activeIdentity;
        long grantExpiry = MMKV.defaultMMKV().decodeLong(KEY_ACCESS_GRANT_EXP);
        long epoch = AuthManager.getInstance().currentGeneration();

        long requestedAt = SystemClock.elapsedRealtime();

        VpnManager vpnManager = VpnManager.getInstance();
        String text = vpnManager.text;
        Context context = vpnManager.context;
        // The signed value is connectStartMs moved forward by the wall-clock time since
        // lastCheckMs. For example, 1,000,000 with lastCheckMs set 5,000 ms ago signs "1005000".
        long elapsedMs = System.currentTimeMillis() - vpnManager.lastCheckMs;
        String signature = SignUtils.getSign("" + (vpnManager.connectStartMs + elapsedMs));
        OfferIdentity callback =
                new OfferIdentity(
                        this,
                        epoch,
                        scope,
                        grant,
                        grantExpiry,
                        requestedAt,
                        text);

        if (TextUtils.isEmpty(grant)) {
            throw new IllegalArgumentException("VIP grant required");
        }
        HaloUtils.requestServerShort(
                context,
                text,
                signature,
                "/api/server/short/A/vip/",
                grant,
                callback);
        return true;
    }

    /**
     * True while the answer of a VIP list request still belongs to the current auth epoch, identity,
     * grant and grant expiry.
     */
    public final boolean isVipRequestCurrent(OfferIdentity request) {
        return request.epoch == AuthManager.getInstance().currentGeneration()
                && isGrantStillCurrent(this, request.scope, request.grant, request.grantExpiry);
    }

    /**
     * The VIP list of loadVipServers, on the main thread. A stale answer is dropped; it only
     * releases the loading flag while its grant is still the stored one. Otherwise the list is
     * stored for the grant with the key of its server fields, the entitlement cache vouches for
     * the grant from now on, and the servers go to cacheVipServers.
     */
    public final void onVipServersLoaded(OfferIdentity request, List servers, String aesKey) {
        if (!isVipRequestCurrent(request)) {
            // A different stored grant means applyGrantResponse already released the flag, and a
            // load for the new grant may hold it now. So the flag is left alone.
            if (request.grant.equals(MMKV.defaultMMKV().decodeString(KEY_ACCESS_GRANT, ""))) {
                vipListLoading.set(false);
            }
            return;
        }
        vipListLoading.set(false);
        MMKV mmkv = MMKV.defaultMMKV();
        // The list is stored with the grant expiry, epoch and scope, so hasValidGrantCache
        // restores it only when these still match.
        mmkv.encode(KEY_VIP_SERVER_JSON, JsonUtils.toJson(servers));
        mmkv.encode(KEY_VIP_SERVER_EXP, request.grantExpiry);
        mmkv.encode(KEY_VIP_SERVER_EPOCH, request.epoch);
        mmkv.encode(KEY_VIP_SERVER_SCOPE, request.scope);
        mmkv.encode(KEY_VIP_SERVER_AES_KEY, aesKey == null ? "" : aesKey);
        // The entitlement cache must be updated before cacheVipServers, which does nothing unless
        // hasVipServerCache already passes.
        PasswordChangeController cache = entitlementCache;
        synchronized (cache) {
            cache.grant = request.grant;
            cache.scope = request.scope;
            cache.epoch = request.epoch;
            cache.lastSyncMs = SystemClock.elapsedRealtime();
        }
        // EMPTY lets resolveVipLocationRecovery report a ready list even with no VIP servers.
        vipListState = servers.isEmpty()
                ? VipLocationRecoveryPolicy.ListState.EMPTY
                : VipLocationRecoveryPolicy.ListState.IDLE;
        cacheVipServers(aesKey, servers);
    }

    /** A VIP list request failed: a current one ends the load as FAILED, so the screen can retry. */
    public final void onVipServersFailed(OfferIdentity request) {
        if (!isVipRequestCurrent(request)) {
            if (request.grant.equals(MMKV.defaultMMKV().decodeString(KEY_ACCESS_GRANT, ""))) {
                vipListLoading.set(false);
            }
            return;
        }
        vipListLoading.set(false);
        // FAILED makes the next resolveVipLocationRecovery choose RETRY_LIST and report
        // LIST_RETRYING.
        vipListState = VipLocationRecoveryPolicy.ListState.FAILED;
        postStateUpdate();
    }

    /**
     * Replaces both expiry timers. For expiry in 90 minutes, the early task fires after 30 minutes
     * and the expiry task after 90. For expiry in 20 minutes, only the expiry task is posted. A
     * past expiry fires after 1 ms.
     */
    public final void scheduleExpiryRefresh(long expiry) {
        mainHandler.removeCallbacks(expiryRunnable);
        mainHandler.removeCallbacks(preExpiryRunnable);
        long preDelay = expiry - System.currentTimeMillis() - 3600000L;
        if (preDelay > 0L) {
            mainHandler.postDelayed(preExpiryRunnable, preDelay);
        }
        long delay = expiry - System.currentTimeMillis();
        mainHandler.postDelayed(expiryRunnable, Math.max(1L, delay));
    }

    public final void backoffRetry() {
        retryCount++;
        // The index is clamped to 0..3. retryCount 1 uses entry 0, 2 uses entry 1, and 5 or more
        // stays on entry 3.
        int index = Math.max(0, Math.min(3, retryCount - 1));
        scheduleBackoff(ServerLists.retryIntervals[index]);
    }

    /**
     * The deadline and the posted task share the same delay, with a floor of 1 ms, so
     * backoffRunnable fires as requests become allowed again.
     */
    public final void scheduleBackoff(long delay) {
        retryNotBefore = SystemClock.elapsedRealtime()
                + Math.max(1L, delay);
        mainHandler.removeCallbacks(backoffRunnable);
        mainHandler.postDelayed(backoffRunnable, Math.max(1L, delay));
    }

    public final void resetBackoff() {
        retryNotBefore = 0L;
        retryCount = 0;
        mainHandler.removeCallbacks(backoffRunnable);
    }

    /**
     * The session must be active and attached, and the current identity non-empty and equal to
     * activeIdentity. The stored grant must be non-empty, scoped to that identity, and unexpired
     * by wall-clock time.
     */
    public final boolean hasValidGrant() {
        if (!sessionActive || !attached) {
            return false;
        }
        String identity = currentIdentity();
        if (TextUtils.isEmpty(identity)) {
            return false;
        }
        if (!identity.equals(activeIdentity)) {
            return false;
        }
        MMKV mmkv = MMKV.defaultMMKV();
        String grant = mmkv.decodeString(KEY_ACCESS_GRANT, "");
        long expiry = mmkv.decodeLong(KEY_ACCESS_GRANT_EXP);
        String scope = mmkv.decodeString(KEY_ACCESS_GRANT_SCOPE, "");
        long now = System.currentTimeMillis();
        return grant != null
                && grant.isEmpty() == false
                && identity.isEmpty() == false
                && identity.equals(scope)
                && expiry > now;
    }

    /**
     * Acts only on a grant that is present but no longer valid. Before removing it, the grant is
     * recorded as positive history for its scope, so later logged-out requests skip the free
     * check. The scope key stays.
     */
    public final void clearStoredGrant() {
        MMKV mmkv = MMKV.defaultMMKV();
        String grant = mmkv.decodeString(KEY_ACCESS_GRANT, "");
        if (!TextUtils.isEmpty(grant) && !hasValidGrant()) {
            if (activeIdentity.equals(mmkv.decodeString(KEY_ACCESS_GRANT_SCOPE, ""))) {
                mmkv.encode("hp_vpn_positive_history_" + activeIdentity, true);
            }
            MMKV.defaultMMKV().removeValuesForKeys(new String[]{
                    KEY_ACCESS_GRANT,
                    KEY_ACCESS_GRANT_EXP});
            clearVipServerCache();
            grantInvalidated = true;
            postStateUpdate();
        }
    }

    /**
     * Removes only the stored list. The in-memory entitlement cache is untouched.
     */
    public static void clearVipServerCache() {
        MMKV.defaultMMKV().removeValuesForKeys(new String[]{
                KEY_VIP_SERVER_JSON,
                KEY_VIP_SERVER_EXP,
                KEY_VIP_SERVER_EPOCH,
                KEY_VIP_SERVER_SCOPE,
                KEY_VIP_SERVER_AES_KEY});
    }

    public final void clearPendingGrant() {
        grantIdentity = "";
        pendingGrantExpiresAt = 0L;
    }

    /**
     * Posts AccountStateChanged unless both keys show no change. The caller's key equals the
     * serialized current server list, and the composite key (identity, auth epoch, cache flag,
     * server list, VIP list) equals the last one published.
     */
    public final void publishState(String knownStateKey) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> publishState(knownStateKey));
            return;
        }
        boolean stateChanged = knownStateKey.equals(
                ServerJsonSerializer.serialize(VpnManager.getInstance().serverList));

        String identity = currentIdentity();
        long authEpoch = AuthManager.getInstance().currentGeneration();
        boolean cached = hasVipServerCache();
        ArrayList servers = VpnManager.getInstance().serverList;
        String vipJson = JsonUtils.toJson(ServerLists.loadVipServers());
        // For example, identity "device:…", epoch 3 and a vouched cache give "device:…:3:true:"
        // followed by both serialized lists.
        String stateKey = identity
                + ":" + authEpoch
                + ":" + cached
                + ":" + ServerJsonSerializer.serialize(servers)
                + ":" + vipJson;
        boolean serverChanged = !stateKey.equals(stateKeyTracker.label);
        if (serverChanged) {
            stateKeyTracker.label = stateKey;
        }
        if (stateChanged && !serverChanged) {
            return;
        }
        EventBus.getDefault().post(new AccountStateChanged());
    }

    /**
     * Builds the VIP server list for display. indexServers fills the insertion-ordered map, and
     * its values become the list. The AES key then decrypts each server's fields in place.
     */
    public final void cacheVipServers(String aesKey, List vipServers) {
        if (!hasVipServerCache()) {
            return;
        }
        LinkedHashMap map = new LinkedHashMap<>();
        ServerLists.indexServers(map, vipServers, true);
        ArrayList servers = new ArrayList<>(map.values());
        for (int i = 0, size = servers.size(); i < size; i++) {
            VpnManager.decryptServerFields((HaloServer) servers.get(i), aesKey);
        }
        // The current scope, grant and auth epoch go with the task, so it carries the grant
        // context this list was built for.
        String targetScope = activeIdentity;
        String targetGrant = MMKV.defaultMMKV().decodeString(KEY_ACCESS_GRANT, "");
        long targetEpoch = AuthManager.getInstance().currentGeneration();
        mainHandler.post(new VipServersTask(this, targetEpoch, targetScope, targetGrant, servers));
    }

    /**
     * Checks whether the subscription list holds new entitlements for this scope that justify a
     * new grant request. Runs on the main thread after attach, and only when no valid grant
     * exists.
     */
    public final void recheckInventory() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new AccessTask(this, 5));
            return;
        }
        if (!attached) {
            return;
        }
        refreshIdentityState();
        if (!activeIdentity.equals(currentIdentity()) || activeIdentity.isEmpty()) {
            return;
        }
        AuthManager auth = AuthManager.getInstance();
        Set inventory = inventoryCache;
        String identity = activeIdentity;
        boolean loggedIn = auth.isLoggedIn();
        boolean validGrant = hasValidGrant();
        boolean inFlight = requestInFlight.get();
        ArrayList subscriptions = SubscriptionCache.getInstance().getSubscriptions();
        long now = System.currentTimeMillis();
        InventoryGrantRecheckPolicy.Decision decision;
        // The whole decision runs under the inventory lock, because the set is read, pruned and
        // extended here.
        synchronized (inventory) {
            if (identity != null && !identity.isEmpty()) {
                if (validGrant) {
                    decision = InventoryGrantRecheckPolicy.Decision.REUSE_VALID_GRANT;
                } else {
                    // Entries matched by ExpiryFilter for the current time are removed before new
                    // keys are compared with the set.
                    inventory.removeIf(new ExpiryFilter(now, 0));
                    Set fresh = new LinkedHashSet<>();
                    if (subscriptions != null) {
                        for (int i = 0, size = subscriptions.size(); i < size; i++) {
                            SubscriptionInfo2 item = (SubscriptionInfo2) subscriptions.get(i);
                            // Only active items with the product key the request uses count.
                            // Logged in, they must be account-scoped. Logged out, they must be
                            // device-scoped and not account-scoped.
                            if (item == null || !item.isActive() || !"halo".equals(item.productKey)
                                    || !(loggedIn ? item.accountScoped : item.deviceScoped && !item.accountScoped)) {
                                continue;
                            }
                            String id = item.id;
                            if (id == null || id.trim().isEmpty()) {
                                continue;
                            }
                            String expiresAt = item.endingAt;
                            if (expiresAt == null) {
                                continue;
                            }
                            long expiryMs;
                            try {
                                // The end time must parse as an ISO-8601 offset date-time and lie
                                // in the future. Unparseable or past items are skipped.
                                expiryMs = OffsetDateTime.parse(expiresAt.trim()).toInstant().toEpochMilli();
                                if (expiryMs <= now) {
                                    continue;
                                }
                            } catch (RuntimeException e) {
                                continue;
                            }
                            CacheKey key = new CacheKey(expiryMs, identity, item.id.trim());
                            if (!inventory.contains(key)) {
                                fresh.add(key);
                            }
                        }
                    }
                    if (fresh.isEmpty()) {
                        decision = InventoryGrantRecheckPolicy.Decision.IGNORE;
                    } else if (inFlight) {
                        decision = InventoryGrantRecheckPolicy.Decision.DEFER;
                    } else if (inventory.size() + fresh.size() > 128) {
                        decision = InventoryGrantRecheckPolicy.Decision.IGNORE;
                    } else {
                        inventory.addAll(fresh);
                        decision = InventoryGrantRecheckPolicy.Decision.RECHECK;
                    }
                }
            } else {
                decision = InventoryGrantRecheckPolicy.Decision.IGNORE;
            }
        }
        if (decision == InventoryGrantRecheckPolicy.Decision.REUSE_VALID_GRANT) {
            return;
        }
        if (decision == InventoryGrantRecheckPolicy.Decision.DEFER) {
            // Re-run once the request in flight has finished.
            pendingScope = activeIdentity;
            pendingSubscriptionEpoch = auth.currentGeneration();
            return;
        }
        if (decision == InventoryGrantRecheckPolicy.Decision.RECHECK) {
            // The pending window is closed and the gate moved to REQUEST_GRANT, so the request
            // goes straight to HTTP even for a logged-out device. Backoff can still hold it back.
            clearPendingGrant();
            grantGate.counter += 1L;
            grantGate.state = AnonymousGrantGate.State.REQUEST_GRANT;
            cancelTimeoutTask();
            requestGrant(false);
        }
    }

    /**
     * Re-syncs the VIP list on the main thread, but only while attached with a valid grant.
     */
    public final void reloadVipServers() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new AccessTask(this, 3));
            return;
        }
        if (attached && hasValidGrant()) {
            refreshCachedGrant();
        }
    }

    // Restores the cached VIP server list when it belongs to the current grant and scope.
    public final boolean hasValidGrantCache(long grantExpiry) {
        if (hasVipServerCache()) {
            MMKV mmkv = MMKV.defaultMMKV();
            long expiry = mmkv.decodeLong(KEY_VIP_SERVER_EXP);
            // The cached list must be unexpired, made for exactly this grant expiry and scoped to
            // activeIdentity. A list from an older grant with a different expiry is not reused.
            if (expiry > System.currentTimeMillis() && expiry == grantExpiry
                    && activeIdentity.equals(mmkv.decodeString(KEY_VIP_SERVER_SCOPE, ""))) {
                try {
                    String aesKey = mmkv.decodeString(KEY_VIP_SERVER_AES_KEY, "");
                    // A list is restored only with its AES key and at least one server. Parse
                    // errors count as no cache.
                    if (!TextUtils.isEmpty(aesKey)) {
                        List servers = JsonUtils.fromJsonList(HaloServer.class, mmkv.decodeString(KEY_VIP_SERVER_JSON, ""));
                        if (servers != null && !servers.isEmpty()) {
                            cacheVipServers(aesKey, servers);
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.toString();
                }
            }
        }
        return false;
    }

    /**
     * True while the VIP list of the current grant is cached (the entitlement cache vouches for
     * the grant); the server lists show VIP rows unlocked then.
     */
    public final boolean hasValidGrantCache() {
        return hasVipServerCache();
    }

    /** A VIP location can be connected now: the grant's VIP list is cached and holds a VIP server. */
    public final boolean hasVipAccess() {
        return hasVipServerCache() && hasVipServer();
    }

    /**
     * Snapshots identity, stored grant and cache epoch now, then posts the update. Even on the
     * main thread, it runs after the current work.
     */
    public final void postStateUpdate() {
        String identity = currentIdentity();
        String grant = MMKV.defaultMMKV().decodeString(KEY_ACCESS_GRANT, "");
        PasswordChangeController cache = entitlementCache;
        long epoch;
        synchronized (cache) {
            epoch = cache.epoch;
        }
        mainHandler.post(new StateUpdateTask(this, identity, grant, epoch));
    }

    /**
     * Requires a valid grant and an entitlement cache that vouches, at this elapsed time, for the
     * stored grant and the active identity.
     */
    public final boolean hasVipServerCache() {
        if (hasValidGrant()) {
            PasswordChangeController cache = entitlementCache;
            String grant = MMKV.defaultMMKV().decodeString(KEY_ACCESS_GRANT, "");
            String scope = activeIdentity;
            if (cache.isValid(SystemClock.elapsedRealtime(), grant, scope)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Safe to call with no task pending. The field is cleared either way.
     */
    public final void cancelTimeoutTask() {
        AccessUpdateTask task = timeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        timeoutTask = null;
    }

    /**
     * Wipes the grant, the VIP cache and the pending retries. The scope key is written back
     * afterwards, so refreshIdentityState still sees the same scope and does not run a full reset.
     * Positive history is kept.
     */
    public final void clearAccessGrant() {
        entitlementCache.clear();
        mainHandler.removeCallbacks(listRetryRunnable);
        mainHandler.removeCallbacks(grantRetryRunnable);
        MMKV.defaultMMKV().removeValuesForKeys(new String[]{
                KEY_ACCESS_GRANT,
                KEY_ACCESS_GRANT_EXP,
                KEY_VIP_SERVER_JSON,
                KEY_VIP_SERVER_EXP,
                KEY_VIP_SERVER_EPOCH,
                KEY_VIP_SERVER_SCOPE,
                KEY_VIP_SERVER_AES_KEY});
        if (!TextUtils.isEmpty(activeIdentity)) {
            MMKV.defaultMMKV().encode(KEY_ACCESS_GRANT_SCOPE, activeIdentity);
        }
        grantInvalidated = true;
        mainHandler.removeCallbacks(expiryRunnable);
        mainHandler.removeCallbacks(preExpiryRunnable);
        postStateUpdate();
    }

    /**
     * Handles the anonymous free check's answer, its timeout or its start failure. It counts only
     * within the generation it started in, and only while its ticket is the latest and the gate is
     * WAITING.
     */
    public final void onGrantResult(long ticket, String identity, long targetGeneration, long authEpoch, String deviceId,
            boolean success, boolean checked, boolean free) {
        long currentGeneration = generation;
        AnonymousGrantGate gate = grantGate;
        if (targetGeneration == currentGeneration && isGrantRequestCurrent(authEpoch, identity, deviceId)) {
            long now = SystemClock.elapsedRealtime();
            boolean inTime = success && now < grantRequestDeadline;
            boolean positiveHistory = hasPositiveHistory();
            if (ticket == gate.counter && gate.state == AnonymousGrantGate.State.WAITING) {
                AnonymousGrantGate.State requestState = AnonymousGrantGate.State.REQUEST_GRANT;
                AnonymousGrantGate.State next;
                // FREE needs a successful, checked and free answer within the 12 s deadline, from
                // a device still without history. Anything else turns the gate to REQUEST_GRANT
                // and requests a grant at once.
                if (inTime && checked && free && !positiveHistory) {
                    next = AnonymousGrantGate.State.FREE;
                } else {
                    next = requestState;
                }
                gate.state = next;
                Objects.toString(next);
                cancelTimeoutTask();
                if (gate.state == requestState) {
                    requestGrant(false);
                }
            }
        } else if (targetGeneration == generation) {
            gate.counter += 1L;
            gate.state = AnonymousGrantGate.State.UNCHECKED;
            cancelTimeoutTask();
            recoverGrantState();
        }
    }

    /**
     * Consumes the deferred recheck even when it no longer applies, and runs it only if the scope
     * and auth epoch are still current.
     */
    public final void runPendingRecheck() {
        String scope = pendingScope;
        long epoch = pendingSubscriptionEpoch;
        pendingScope = "";
        pendingSubscriptionEpoch = -1L;
        if (!scope.isEmpty() && scope.equals(currentIdentity()) && epoch == AuthManager.getInstance().currentGeneration()) {
            recheckInventory();
        }
    }

    /**
     * Runs on an EventBus background thread. recheckInventory moves itself to the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceSubscriptionsUpdated(DeviceSubscriptionsUpdated event) {
        if (event != null && event.changed) {
            recheckInventory();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEntitlementsChanged(EntitlementsChanged event) {
        // forceGrantRefresh reposts itself to the main thread, so this background delivery is
        // fine.
        forceGrantRefresh();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEntitlementsPollFinished(EntitlementsPollFinished event) {
        // Only a changed result for the current auth generation forces a refresh. Results from an
        // earlier login are ignored.
        if (event != null && event.authEpoch == AuthManager.getInstance().currentGeneration()
                && event.changed) {
            forceGrantRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPayData(CacheRecord event) {
        if (event != null && event.enabled) {
            // A tag that TierResolver maps to a tier forces a full refresh. Other enabled records
            // only trigger the inventory recheck.
            if (TierResolver.tierOf(event.tag) != null) {
                forceGrantRefresh();
                return;
            }
            recheckInventory();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerStep(ServerStepChanged event) {
        // Ignored while connectStep holds a transition value. Otherwise a pending invalidation is
        // published first. A pending server refresh with a valid grant restores the cached VIP
        // list instead.
        if (!isTransitionStep(VpnManager.getInstance().connectStep)) {
            if (grantInvalidated) {
                postStateUpdate();
                return;
            }
            if (serverRefreshPending && hasValidGrant()) {
                hasValidGrantCache(MMKV.defaultMMKV().decodeLong(KEY_ACCESS_GRANT_EXP));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionKicked(SessionKicked event) {
        forceGrantRefresh();
    }

    /**
     * Stores a grant only if it is non-empty, has the tier "PRO", and expires in the future.
     * expires_at is in seconds, so 5,000 becomes 5,000,000 ms. Any other answer enters backoff.
     */
    public final void applyGrantResponse(JSONObject response, String scope) {
        String grant = response.optString("access_grant", "");
        String tier = response.optString("tier", "");
        long expiry = response.optLong("expires_at", 0L) * 1000L;
        if (!grant.isEmpty() && "PRO".equalsIgnoreCase(tier) && expiry > System.currentTimeMillis()) {
            MMKV mmkv = MMKV.defaultMMKV();
            // A different grant releases the VIP loading flag, so the load below can start for the
            // new grant.
            if (!grant.equals(mmkv.decodeString(KEY_ACCESS_GRANT, ""))) {
                vipListLoading.set(false);
            }
            // The grant, expiry and scope must be stored before loadVipServers, which compares its
            // argument with the stored grant.
            mmkv.encode(KEY_ACCESS_GRANT, grant);
            mmkv.encode(KEY_ACCESS_GRANT_EXP, expiry);
            mmkv.encode(KEY_ACCESS_GRANT_SCOPE, scope);
            mmkv.encode("hp_vpn_positive_history_" + scope, true);
            clearPendingGrant();
            resetBackoff();
            grantInvalidated = false;
            scheduleExpiryRefresh(expiry);
            loadVipServers(grant);
            return;
        }
        backoffRetry();
    }

    /**
     * Also persists the flag whenever the scope currently has VIP access or a stored grant. &&
     * binds tighter than ||, so either one is enough.
     */
    public final boolean hasPositiveHistory() {
        MMKV mmkv = MMKV.defaultMMKV();
        boolean positive = hasVipAccess()
                || activeIdentity.equals(mmkv.decodeString(KEY_ACCESS_GRANT_SCOPE, ""))
                && !TextUtils.isEmpty(mmkv.decodeString(KEY_ACCESS_GRANT, ""));
        if (positive) {
            mmkv.encode("hp_vpn_positive_history_" + activeIdentity, true);
        }
        return positive || mmkv.decodeBool("hp_vpn_positive_history_" + activeIdentity);
    }

    /**
     * True only while attached, in the same auth generation, with the same trimmed device id, and
     * for the same identity.
     */
    public final boolean isGrantRequestCurrent(long authEpoch, String identity, String deviceId) {
        if (attached && authEpoch == AuthManager.getInstance().currentGeneration()) {
            String rawDeviceId = VpnManager.getInstance().settings.deviceId;
            if (deviceId.equals(rawDeviceId == null ? "" : rawDeviceId.trim()) && identity.equals(currentIdentity())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the newest non-empty server list and then reconciles the grant. Off the main thread,
     * the list is copied before posting, so later changes by the caller do not leak in.
     */
    public final void onServerListUpdated(ArrayList servers, int source, long timestamp) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ArrayList copy = new ArrayList(servers);
            mainHandler.post(new VpnTaskRunnable(this, copy, source, timestamp));
            return;
        }
        TaggedAdapter store = vipListStore;
        synchronized (store) {
            ArrayList copy = new ArrayList(servers);
            if (copy.isEmpty()) {
                return;
            }
            MediaLoadData previous = (MediaLoadData) store.getDelegate();
            // Snapshots are numbered 1, 2, 3 and so on, each one higher than the previous. An
            // empty list keeps the old snapshot and skips the grant steps below.
            store.setDelegate(new MediaLoadData(previous != null ? 1L + previous.sequence : 1L, source, timestamp, copy));
        }
        MediaLoadData current;
        synchronized (store) {
            current = (MediaLoadData) store.getDelegate();
        }
        ((List) current.servers).size();
        refreshScheduled.set(false);
        if (attached) {
            if (refreshIdentityState()) {
                postStateUpdate();
            }
            // The same recovery as recoverGrantState: with no valid grant, clear and request.
            // Otherwise expiry timers, a VIP cache refresh, and an early recheck within the last
            // hour.
            if (!hasValidGrant()) {
                clearStoredGrant();
                requestGrant(false);
                return;
            }
            long expiry = MMKV.defaultMMKV().decodeLong(KEY_ACCESS_GRANT_EXP);
            scheduleExpiryRefresh(expiry);
            refreshCachedGrant();
            if (expiry - System.currentTimeMillis() <= 3600000L) {
                scheduleGrantRecheck();
            }
        }
    }

    /**
     * Enables the manager on the main thread. attached is set first, because the methods called
     * next return early without it.
     */
    public final void attach() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new AccessTask(this, 1));
            return;
        }
        attached = true;
        boolean reset = refreshIdentityState();
        // Called for its side effect of persisting the positive-history flag for the current
        // scope.
        hasPositiveHistory();
        if (reset) {
            postStateUpdate();
        }
        recoverGrantState();
    }
}
