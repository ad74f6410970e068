// Lines moved out of src/main/java/app/core/DispatchTask.java: kinds 4 and 5 (ironSource SDK lambdas) and
// kind 11 (a Firebase Crashlytics log write), which no app code constructs, with their imports. Not compiled.

import com.ironsource.Ia;
import com.ironsource.Za;
import com.ironsource.f3_2;
import com.unity3d.mediation.LevelPlayAdError;
import app.crash.CrashExceptionHandler;
import app.crash.CrashHandlerHolder;
import app.crashlog.CrashLogWriter;

            /**
             * Cases 4 and 5 only unpack the fields and pass them to a static helper. Case 4 passes
             * target, extra and arg in that order, while case 5 puts arg before the extra error
             * object.
             */
            case 4:
                Ia.d((Ia) this.target, (f3_2.c_2) this.extra, this.arg);
                return;
            case 5:
                Za.f((Za) this.target, this.arg, (LevelPlayAdError) this.extra);
                return;
            /**
             * Writes str with arg to the crash log writer only when no exception handler is
             * installed or the installed one is not handling. While it is handling, the message is
             * dropped, not queued.
             */
            case 11: {
                CrashHandlerHolder holder3 = (CrashHandlerHolder) this.target;
                long arg = this.arg;
                String str = (String) this.extra;
                com.google.firebase.crashlytics.internal.common.a_2 crashlyticsController = holder3.controller;
                CrashExceptionHandler exceptionHandler = crashlyticsController.n;
                if (exceptionHandler == null || !exceptionHandler.isHandling.get()) {
                    ((CrashLogWriter) crashlyticsController.i.c).write(arg, str);
                    return;
                }
                return;
            }


// Also moved out: kinds 1 and 2
// (an AdPresenter the tree does not have), 6 and 7 (ExoPlayer and video analytics) and 13, 14 and
// the default branch (ChangePasswordViewModel.onPasswordResult, DeviceManagementViewModel.onAnswer
// and SubscriptionViewModel2.onPurchaseResult do their jobs), none of which any app code builds,
// with the imports they used.

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.auth.AuthTokenResult;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.ui.ChangePasswordState;
import com.fenrivel.haloswan.ui.ChangePasswordViewModel;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import app.ads.AdPresenter;
import app.adshow.AdCallback2;
import app.auth.AuthResult;
import app.billing.BillingOutcome;
import app.core2.TaggedHolder;
import app.media.analytics.EventCollector;
import app.media.analytics.EventStamp;
import app.media.bundle.BundleDispatcher;
import app.media.events.FrameEvent;
import app.media.player.RenderListener;
import app.media.player.ScheduleConstants;
import app.media.util.PlatformInfo;
import app.password.PasswordModes;
import app.teltetor.AppRuntimeHelper;
import app.ui.handlers.DeviceListState;
import app.ui.handlers.DeviceManagementViewModel;
import app.ui.handlers.SubscriptionViewModel2;
import app.video.analytics.EventRecord;
import app.video.analytics.ProductDetailsList;
import app.video.player.EventListener;
import app.video.player.SubscriptionStateReader;
import app.video.util.DeviceInfo;
import app.vpn.VpnServiceBase;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.commons.lang3.function.x0_2;
import org.json.JSONObject;

            /**
             * Shows only if the callback allows showing for this activity and arg and is not
             * already showing, so a second show cannot start while one is up.
             */
            case 1: {
                AdPresenter presenter = (AdPresenter) this.target;
                MainActivity activity = (MainActivity) this.extra;
                long arg = this.arg;
                AdCallback2 callback = presenter.callback;
                if (callback.canShow(activity, arg) && !callback.isShowing(activity)) {
                    // getClass on the init holder throws NullPointerException if it is null, so
                    // the preload and show never run without one.
                    AppRuntimeHelper.getInitHolder().getClass();
                    // Cases 1 and 2 differ only in the preload: case 1 calls preloadAdsNormal,
                    // case 2 preloadAds.
                    AppRuntimeHelper.preloadAdsNormal();
                    callback.show(activity, true, arg);
                    return;
                }
                return;
            }
            case 2: {
                AdPresenter presenter2 = (AdPresenter) this.target;
                MainActivity activity2 = (MainActivity) this.extra;
                long arg = this.arg;
                AdCallback2 callback = presenter2.callback;
                if (callback.canShow(activity2, arg) && !callback.isShowing(activity2)) {
                    AppRuntimeHelper.getInitHolder().getClass();
                    AppRuntimeHelper.preloadAds();
                    callback.show(activity2, true, arg);
                    return;
                }
                return;
            }
            /**
             * Event 26 goes to the analytics collector on every call, with a FrameEvent built from
             * the event time, the selected object, the tag and the value 2. Listeners are told
             * only when the player's current output is that same object.
             */
            case 6: {
                TaggedHolder holder = (TaggedHolder) this.target;
                Object selected = this.extra;
                long tag = this.arg;
                RenderListener renderListener = (RenderListener) holder.value;
                int apiLevel = PlatformInfo.apiLevel;
                ScheduleConstants player = renderListener.player;
                EventCollector collector = player.analytics;
                EventStamp token = collector.createEventTime();
                collector.sendEvent(token, 26, new FrameEvent(token, selected, tag, 2));
                // This is an identity comparison: an equal but distinct output object does not
                // trigger the listener dispatch.
                if (player.output == selected) {
                    player.listeners.dispatch(26, new x0_2(23));
                    return;
                }
                return;
            }
            /**
             * Mirrors case 6 for the video player. It uses BundleDispatcher(6) for listeners and 1
             * in place of 2 as the last FrameEvent argument.
             */
            case 7: {
                TaggedHolder holder2 = (TaggedHolder) this.target;
                Object selected2 = this.extra;
                long tag2 = this.arg;
                EventListener eventListener = (EventListener) holder2.value;
                int apiLevel2 = DeviceInfo.apiLevel;
                SubscriptionStateReader player2 = eventListener.player;
                ProductDetailsList collector2 = player2.analytics;
                EventRecord record = collector2.createEventTime();
                collector2.sendEvent(record, 26, new FrameEvent(record, selected2, tag2, 1));
                if (player2.output == selected2) {
                    player2.listeners.dispatch(26, new BundleDispatcher(6));
                    return;
                }
                return;
            }
            case 13: {
                ChangePasswordViewModel changePasswordViewModel = (ChangePasswordViewModel) this.target;
                long arg = this.arg;
                AuthResult authResult = (AuthResult) this.extra;
                String token2 = authResult.token;
                ChangePasswordViewModel.UiError uiError = ChangePasswordViewModel.UiError.SESSION_EXPIRED;
                androidx.lifecycle.d0_2 liveState = changePasswordViewModel.state;
                // A result is applied only if its request id still equals the model's requestId
                // and the model is active; a late or superseded response is ignored.
                if (arg == changePasswordViewModel.requestId && changePasswordViewModel.isActive()) {
                    AuthTokenResult.Status status = authResult.status;
                    // Success needs both a SUCCESS status and a non-null token; SUCCESS with a
                    // null token falls through to the error path below.
                    boolean success = status == AuthTokenResult.Status.SUCCESS && token2 != null;
                    long userId = authResult.generation;
                    if (success) {
                        // The result's generation must match the account's current user id. If the
                        // user changed while the request was in flight, nothing is stored and the
                        // state becomes a SESSION_EXPIRED load error.
                        if (userId != changePasswordViewModel.account.currentUserId()) {
                            liveState.k(ChangePasswordState.ofLoadError(uiError));
                            return;
                        } else {
                            // userId and token are stored before the ready state is posted, and
                            // the password mode shown is derived from that token.
                            changePasswordViewModel.userId = userId;
                            changePasswordViewModel.token = token2;
                            liveState.k(ChangePasswordState.ofReady(PasswordModes.forToken(token2), ChangePasswordViewModel.UiError.NONE));
                            return;
                        }
                    }
                    // Only TRANSIENT maps to NETWORK; any other status, or SUCCESS with a null
                    // token, reports SESSION_EXPIRED.
                    ChangePasswordViewModel.UiError uiError2 = status == AuthTokenResult.Status.TRANSIENT
                            ? ChangePasswordViewModel.UiError.NETWORK : uiError;
                    liveState.k(ChangePasswordState.ofLoadError(uiError2));
                    return;
                }
                return;
            }
            case 14: {
                DeviceManagementViewModel deviceManagementViewModel = (DeviceManagementViewModel) this.target;
                long arg = this.arg;
                JSONObject jSONObject = (JSONObject) this.extra;
                // Three checks in order: the model must not be cleared, the id must be the current
                // request and the model must be active. Otherwise the response is dropped.
                if (!deviceManagementViewModel.cleared) {
                    if (arg == deviceManagementViewModel.requestId && deviceManagementViewModel.isActive()) {
                        // pendingRequest is cleared before branching, so both a failed and a
                        // successful load end the in-flight request.
                        deviceManagementViewModel.pendingRequest = null;
                        if (jSONObject == null) {
                            // A null body counts as a failed load: loadAttempt goes up by one
                            // before the error shows, and a later success passes the current
                            // loadAttempt into its DeviceListState.
                            deviceManagementViewModel.loadAttempt++;
                            deviceManagementViewModel.showError(R.string.device_management_load_failed, false);
                            return;
                        } else {
                            deviceManagementViewModel.state.k(new DeviceListState(jSONObject, false, 0, deviceManagementViewModel.loadAttempt, false));
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            default: {
                SubscriptionViewModel2 subscriptionViewModel = (SubscriptionViewModel2) this.target;
                long arg = this.arg;
                BillingOutcome billingOutcome = (BillingOutcome) this.extra;
                // Applies only to the current request while the recovery action is PURCHASE; a
                // result for an older request or another action is ignored.
                if (subscriptionViewModel.isCurrentRequest(arg) && subscriptionViewModel.action == SubscriptionRecoveryState.Action.PURCHASE) {
                    // The debug message is compared by exact text before the code is checked, so
                    // this message shows the terms-changed error whatever the code is. A null
                    // debug message simply does not match.
                    if ("Confirmed purchase terms changed".equals(billingOutcome.debugMessage)) {
                        subscriptionViewModel.showStringError(R.string.pay_purchase_terms_changed, true);
                        return;
                    }
                    int code = billingOutcome.code;
                    // Code 1 calls onPurchaseSucceeded, 0 shows nothing, and any other code shows
                    // the failure message.
                    if (code == 1) {
                        subscriptionViewModel.onPurchaseSucceeded();
                        return;
                    } else {
                        if (code != 0) {
                            // The failure text is shown together with the billing outcome's own
                            // message.
                            subscriptionViewModel.showError(R.string.pay_purchase_failed, billingOutcome.message);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
