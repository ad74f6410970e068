/*
 * Wraps one deferred step as a Runnable. The kind picks the branch, and a long plus two object
 * slots carry its inputs. Kinds 3, 8, 9 and 10 test the long against current state before acting,
 * so a task queued for an older generation, session or subscription does little or nothing once
 * superseded. Kind 0 hands a VpnStartCallback to CoreLifecycle.runIfOwned, and kind 12 posts
 * LinkSucceeded without any check.
 */
package app.core;

import com.belvetec.ang.service.TunNativeLifecycle;

import app.auth.AuthManager;
import app.billing.CheckoutStore;
import app.cache2.CacheEntry;
import app.config.TunConfig;
import installation.CheckoutStateHolder;
import app.teltetor.TimeUtils;
import net.openid.appauth.AuthState;
import app.vpn.TunStopSignal;

import pay.model.SessionKicked;
import pay.model.LinkSucceeded;

import com.fenrivel.haloswan.ui.model.HaloServer;
import app.vpn.VpnServiceBase;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs one deferred step chosen by kind. The types of target and extra depend on kind, and a
 * mismatch throws ClassCastException in run. (Kinds 4, 5 and 11, ironSource and Crashlytics SDK
 * lambdas, stand in leftout/app/core/DispatchTask.java, and so do the kinds no app code builds:
 * 1 and 2 (an AdPresenter the tree does not have), 6 and 7
 * (ExoPlayer analytics), 13, 14 and the default (done by ChangePasswordViewModel.onPasswordResult,
 * DeviceManagementViewModel.onAnswer and SubscriptionViewModel2.onPurchaseResult).)
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final long arg;
    public final Object target;
    public final Object extra;

    /**
     * The three constructors differ only in parameter order and all end here, so callers must
     * match the order of the overload they pick.
     */
    public DispatchTask(long arg, Object target, Object extra, int kind) {
        this.kind = kind;
        this.arg = arg;
        this.target = target;
        this.extra = extra;
    }

    public DispatchTask(Object target, long arg, Object extra, int kind) {
        this(arg, target, extra, kind);
    }

    public DispatchTask(Object target, Object extra, long arg, int kind) {
        this(arg, target, extra, kind);
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                long arg = this.arg;
                HaloServer server = (HaloServer) this.target;
                VpnServiceBase service = (VpnServiceBase) this.extra;
                AtomicLong atomicLong = CoreLifecycle.nextConnectionId;
                // The id and server go to runIfOwned and also into the callback, which passes them
                // to handleConnection on the service.
                CoreLifecycle.runIfOwned(arg, server, service, new VpnStartCallback(service, arg, server));
                return;
            }
            case 3: {
                TunStopSignal tunStopSignal = (TunStopSignal) this.target;
                long arg = this.arg;
                CompletableFuture completableFuture = (CompletableFuture) this.extra;
                // Throws NullPointerException when target is null, before the config check runs.
                tunStopSignal.getClass();
                try {
                    // Any Throwable from the check or the stop goes to the catch. This branch
                    // itself completes the future only there, with FAILED.
                    TunConfig.check();
                    Object obj = tunStopSignal.lock;
                    // Setting stopping and completing the stop happen under the signal's lock, so
                    // other holders of that lock see both or neither.
                    synchronized (obj) {
                        tunStopSignal.stopping = true;
                        tunStopSignal.completeStopIfCurrent(arg);
                    }
                } catch (Throwable th) {
                    Object obj3 = tunStopSignal.lock;
                    synchronized (obj3) {
                        // A stale task whose generation no longer equals arg leaves state alone
                        // but still fails its own future, so whoever waits on it gets an answer.
                        if (tunStopSignal.generation == arg) {
                            tunStopSignal.state = TunNativeLifecycle.State.UNHEALTHY;
                        }
                        completableFuture.complete(TunNativeLifecycle.StopResult.FAILED);
                    }
                }
                return;
            }
            case 8:
                // SessionKicked is posted only while this auth state and arg are still current for
                // the AuthManager.
                if (((AuthManager) this.target).isCurrent((AuthState) this.extra, this.arg)) {
                    EventBus.getDefault().post(new SessionKicked());
                    return;
                }
                return;
            case 9: {
                long arg = this.arg;
                LongSupplier supplier = (LongSupplier) this.target;
                Runnable runnable = (Runnable) this.extra;
                // The runnable runs only when arg and the supplier's value, read now, count as the
                // same generation.
                if (TimeUtils.isSameGeneration(arg, supplier.getAsLong())) {
                    runnable.run();
                    return;
                }
                return;
            }
            case 10: {
                CheckoutStore checkoutStore = (CheckoutStore) this.target;
                checkout.CacheEntry entry = (checkout.CacheEntry) this.extra;
                long arg = this.arg;
                // Identity comparison under the store's lock: only the entry that is still the
                // current subscription is saved as pending, in the state loaded for arg.
                synchronized (checkoutStore) {
                    if (checkoutStore.currentSubscription == entry) {
                        CheckoutStateHolder holder = checkoutStore.loadState(arg);
                        holder.pending = entry;
                        checkoutStore.saveState(holder);
                    }
                }
                return;
            }
            case 12: {
                String id = (String) this.target;
                long arg = this.arg;
                CacheEntry cacheEntry = (CacheEntry) this.extra;
                // With no cache entry, the event carries -1 as its generation.
                EventBus.getDefault().post(new LinkSucceeded(arg, id, cacheEntry != null ? cacheEntry.generation : -1L));
                return;
            }
        }
    }
}
