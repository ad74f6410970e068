/*
 * Runs one of several unrelated actions chosen by an integer opcode. The constructor only stores
 * the opcode, target and payload, and run casts them to the types the chosen case expects each
 * time it runs. The cases share no state within this class. Some of them change state held on
 * their target objects, such as PayManager's active home offer and stamp counter, an AtomicBoolean
 * flag, or a view model's UI state.
 */
package app.dispatch4;

import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferFailureDiagnostics;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferLaunchResult;
import com.fenrivel.haloswan.ui.auth.AuthUiState;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.ViewModelTicket;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import api.ApiResponse;
import events.SuccessCallback;

import app.adapters.DispatchHolder;
import app.auth.AuthManager;
import app.authflow.ResultListener;
import app.billing.BillingCallback;
import app.billing.HomeOfferLauncher;
import app.billing.PreflightResult;
import app.billing.TimeoutTask2;
import app.billing2.HomeOfferSpec;
import app.billing2.Identity;
import app.callback.TaskCallback;
import app.offer.state.OfferStateStore;
import util.functional.ServerRouteFetcher;

/**
 * A single Runnable whose opcode picks the action, with target and payload cast to the types that
 * case expects. A mismatched pair fails with ClassCastException only when run. (The opcodes that
 * only serve libraries (ExoPlayer, Vungle, ironSource, Dagger, Firebase transport, fonts) and that
 * no app code constructs stand in leftout/app/dispatch4/SwitchRunnable.java.)
 */
public final class SwitchRunnable implements Runnable {
    /**
     * Selects the branch in run; any value other than 7, 12, 22, 23 and 28 falls through to the
     * default ViewModelTicket branch rather than failing.
     */
    public final int opcode;
    /**
     * Receiver for the chosen action; its required runtime type depends on opcode.
     */
    public final Object target;
    /**
     * Argument for the chosen action; the default branch never reads it, so there it may be
     * anything, including null.
     */
    public final Object payload;

    public SwitchRunnable(int i, Object obj, Object obj2) {
        this.opcode = i;
        this.target = obj;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 7:
                ServerRouteFetcher serverRouteFetcher = (ServerRouteFetcher) this.target;
                ApiResponse apiResponse = (ApiResponse) this.payload;
                TaskCallback taskCallback = serverRouteFetcher.delegate;
                // When the fetcher reports it is unavailable, the response is dropped and no
                // callback runs.
                if (serverRouteFetcher.isAvailable()) {
                    // Either notifyResult or notifyFailed runs, depending on whether error is
                    // null, and the finally block then runs notifyStarted on every path through
                    // the try, even if that call throws.
                    try {
                        Throwable error = apiResponse.error;
                        if (error == null) {
                            taskCallback.notifyResult((List) apiResponse.data, apiResponse);
                            return;
                        } else {
                            taskCallback.notifyFailed(apiResponse, error);
                            return;
                        }
                    } finally {
                        taskCallback.notifyStarted(apiResponse);
                    }
                } else {
                    return;
                }
            // Logs the checkout-completed analytics event with the payload Bundle as its
            // parameters.
            case 12:
                ((FirebaseAnalytics) this.target).logEvent("vpn_subscription_checkout_completed", (Bundle) this.payload);
                return;
            case 22:
                PayManager payManager = (PayManager) this.target;
                HomeOfferLauncher homeOfferLauncher = (HomeOfferLauncher) this.payload;
                // Throws NullPointerException for a null PayManager before any launcher or manager
                // state is touched.
                payManager.getClass();
                // A launcher that has already finished is ignored, so running this again cannot
                // restart it or displace the current active offer.
                if (homeOfferLauncher.finished) {
                    return;
                }
                HomeOfferLauncher homeOfferLauncher2 = payManager.activeHomeOffer;
                // Only one home offer is active per PayManager, so the previous one is abandoned
                // before the new one replaces it.
                if (homeOfferLauncher2 != null) {
                    homeOfferLauncher2.abandon();
                }
                // Each launch gets a stamp one above the last, so stamp 4 becomes 5, and the value
                // is stored on both the manager and the launcher.
                long j3 = payManager.homeOfferStamp + 1;
                payManager.homeOfferStamp = j3;
                homeOfferLauncher.launchStamp = j3;
                payManager.activeHomeOffer = homeOfferLauncher;
                PayManager payManager2 = homeOfferLauncher.billing;
                HomeOfferSpec homeOfferSpec = homeOfferLauncher.analyticsSource;
                HomeOfferLaunchResult.Status homeOfferLaunchResult$Status = HomeOfferLaunchResult.Status.STALE_IDENTITY;
                OfferStateStore offerStateStore = homeOfferLauncher.analyticsLogger;
                // If the launcher is not eligible, the runnable returns without completing it
                // here.
                if (homeOfferLauncher.checkEligibility()) {
                    if (!homeOfferSpec.isComplete()) {
                        homeOfferLauncher.completeWithStatus(HomeOfferLaunchResult.Status.INVALID_SPEC);
                        return;
                    }
                    PreflightResult preflightResult = homeOfferLauncher.preflightResult;
                    // The checks from here on run in order, and the first failure records a reason
                    // and completes with STALE_IDENTITY.
                    if (preflightResult.decision != PurchasePreflightPolicy.Decision.ALLOW) {
                        offerStateStore.setFailureReason("preflight_expired");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    }
                    AuthManager authManager = AuthManager.getInstance();
                    // The preflight is stale if the auth generation or the signed-in state no
                    // longer matches what it recorded.
                    if (authManager.currentGeneration() != preflightResult.userId || authManager.isLoggedIn() != preflightResult.signedIn) {
                        offerStateStore.setFailureReason("preflight_expired");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    }
                    long elapsedRealtime = SystemClock.elapsedRealtime() - preflightResult.timestamp;
                    // The preflight holds for 0 to 60000 ms: taken at 1000 and checked at 62000,
                    // the elapsed time is 61000, so it expires; a negative difference also counts
                    // as expired.
                    if (elapsedRealtime < 0 || elapsedRealtime > 60000) {
                        offerStateStore.setFailureReason("preflight_expired");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    } else if (!homeOfferSpec.identity.equals(Identity.fromSession())) {
                        offerStateStore.setFailureReason("identity_changed");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    } else if (homeOfferLauncher.resumedActivity() == null) {
                        offerStateStore.setFailureReason("activity_unavailable");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    } else {
                        // The 45000 ms timeout is posted on the main handler before connecting, so
                        // it is armed even if ensureConnected throws.
                        TimeoutTask2 timeoutTask2 = new TimeoutTask2(homeOfferLauncher, 1);
                        homeOfferLauncher.timeoutTask = timeoutTask2;
                        payManager2.mainHandler.postDelayed(timeoutTask2, 45000L);
                        try {
                            offerStateStore.setStage(HomeOfferFailureDiagnostics.Stage.BILLING_READY);
                            payManager2.ensureConnected(new BillingCallback(homeOfferLauncher, 1), false);
                            return;
                        } catch (RuntimeException e3) {
                            // A runtime failure while connecting goes to the launcher's
                            // internal-error handling with the stage label connect.
                            homeOfferLauncher.onInternalError(e3, "connect");
                            return;
                        }
                    }
                } else {
                    return;
                }
            case 23:
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) this.target;
                SuccessCallback successCallback = (SuccessCallback) this.payload;
                // compareAndSet lets only the first runnable sharing this flag run the callback;
                // later ones see true and do nothing.
                if (atomicBoolean2.compareAndSet(false, true)) {
                    successCallback.run();
                    return;
                }
                return;
            // Forwards the holder to the listener's error path.
            case 28:
                ((ResultListener) this.target).onError((DispatchHolder) this.payload);
                return;
            default:
                ViewModelTicket viewModelTicket = (ViewModelTicket) this.target;
                JalsaNoViewModel jalsaNoViewModel = viewModelTicket.viewModel;
                // Tickets from an older generation are dropped, so a stale task cannot overwrite
                // newer UI state.
                if (jalsaNoViewModel.isCurrentGeneration(viewModelTicket.token)) {
                    AuthUiState currentState = jalsaNoViewModel.currentState();
                    // The new state is a copy of the current one that carries the unknown-error
                    // string resource.
                    jalsaNoViewModel.uiState.setValue(currentState.copy(null, Boolean.FALSE, R.string.native_auth_unknown_error, 0, null, null));
                    return;
                }
                return;
        }
    }
}
