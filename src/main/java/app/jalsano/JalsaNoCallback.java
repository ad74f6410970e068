/*
 * Drives JalsaNoActivity from its view model. The dialog confirm either cancels a running sign-in
 * (mode 3) or clears all sign-in state and launches the AuthManager login. The observer either
 * renders each AuthUiState into the overlay, toasts, dialog, toolbar and screen fragment (mode 1),
 * or carries out one-shot LaunchEffects: finishing, requesting a Google credential, or opening the
 * Apple authorize page. Both paths read and write the view model's loading and polling flags. The
 * renderer hands polling back to an AuthRunnable when a state stops loading.
 */
package app.jalsano;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.adapters.DispatchHolder;
import app.auth.AuthManager;
import app.authflow.AuthTransaction;
import app.toast.ErrorToastState;
import app.ui2.HaloCallbacks;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.ui.auth.AuthAttemptState;
import com.fenrivel.haloswan.ui.auth.AuthUiState;
import com.fenrivel.haloswan.ui.auth.ForgotPasswordFragment;
import com.fenrivel.haloswan.ui.auth.LaunchEffect;
import com.fenrivel.haloswan.ui.auth.LoginFragment;
import com.fenrivel.haloswan.ui.auth.JalsaNoAction;
import com.fenrivel.haloswan.ui.auth.JalsaNoActivity;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.RegisterFragment;
import com.fenrivel.haloswan.ui.auth.provider.GoogleCredentialCoordinator;

import java.net.URI;

import ui.ExpiryCheck;
import ui.ResultListener;

/**
 * Behaviour depends on mode. In invoke (a dialog's confirm), 3 cancels the running sign-in and
 * every other mode resets and starts the AuthManager login. In onChanged, 1 renders AuthUiState and every other
 * mode handles LaunchEffect.
 */
public final class JalsaNoCallback implements ResultListener, Observer, ExpiryCheck {
    public final int mode;
    public final JalsaNoActivity activity;

    public JalsaNoCallback(JalsaNoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The topic string is not kept. This constructor always yields mode 4, which takes the default
     * branch of both invoke and onChanged.
     */
    public JalsaNoCallback(JalsaNoActivity activity, String topic) {
        this(activity, 4);
    }

    @Override
    public void invoke() {
        switch (mode) {
            case 3: {
                JalsaNoActivity activity = this.activity;
                AuthUiState state = activity.viewModel.uiState.getValue();
                // Cancelling requires both the rendered state and the view model to report
                // loading; if either has already finished, the confirm does nothing.
                if (state != null && state.loading && activity.viewModel.loading) {
                    activity.disposables.cancelSignal();
                    activity.cancelPendingRetry();
                    JalsaNoViewModel viewModel = activity.viewModel;
                    int zero = 0;
                    // The view model's counter and the bootstrap's generation are both advanced
                    // before the flags are cleared. A copy of the current state is then published
                    // so that observers see the cancellation.
                    if (viewModel.loading) {
                        viewModel.generation.incrementAndGet();
                        viewModel.bootstrap.bumpGeneration();
                        viewModel.currentAction = JalsaNoAction.NONE;
                        viewModel.loading = false;
                        viewModel.polling = false;
                        AuthUiState currentState = viewModel.currentState();
                        viewModel.uiState.setValue(currentState.copy(null, Boolean.FALSE, Integer.valueOf(zero), Integer.valueOf(zero), null, null));
                    }
                }
                break;
            }
            default: {
                JalsaNoActivity activity = this.activity;
                // The full reset runs before launching. Signals and retries are cancelled, the
                // generation advances, the gate, pending action and bootstrap are cleared, and the
                // four flags drop.
                activity.disposables.cancelSignal();
                activity.cancelPendingRetry();
                JalsaNoViewModel viewModel = activity.viewModel;
                viewModel.generation.incrementAndGet();
                viewModel.bootstrapGate.reset();
                viewModel.resetPendingAction();
                viewModel.currentAction = JalsaNoAction.NONE;
                viewModel.loading = false;
                viewModel.polling = false;
                viewModel.awaitingApproval = false;
                viewModel.bootstrap.clear();
                AuthUiState state = viewModel.currentState();
                viewModel.uiState.setValue(state.copy(null, false, 0, 0, null, null));
                AuthManager authManager = AuthManager.getInstance();
                authManager.getClass();
                // createdAt stays 0 when serviceConfig is null or when launchLogin throws. In the
                // throw case, a generation already taken from nextGeneration is passed back to
                // bumpGeneration. Zero therefore means no login was launched.
                long createdAt = 0L;
                try {
                    if (authManager.serviceConfig != null) {
                        createdAt = authManager.nextGeneration();
                        authManager.launchLogin(activity);
                    }
                } catch (RuntimeException e3) {
                    if (createdAt != 0L) {
                        authManager.bumpGeneration(createdAt);
                    }
                    e3.getMessage();
                    createdAt = 0L;
                }
                activity.pendingGoogleWebGeneration = createdAt;
                // A zero generation abandons the attempt: the generation advances again, loading
                // stays false and a TRANSIENT error is shown.
                if (activity.pendingGoogleWebGeneration == 0L) {
                    JalsaNoViewModel viewModel2 = activity.viewModel;
                    viewModel2.generation.incrementAndGet();
                    viewModel2.loading = false;
                    viewModel2.showError(DispatchHolder.forError(JalsaNoError.Code.TRANSIENT));
                }
                break;
            }
        }
    }

    @Override
    public void onChanged(Object value) {
        switch (mode) {
            default: {
                JalsaNoActivity activity = this.activity;
                LaunchEffect effect = (LaunchEffect) value;
                int i = JalsaNoActivity.UNSET_CODE;
                // An effect applies only if its token exceeds lastEffectTime. A LiveData
                // redelivery of the same effect, for example after the observer re-attaches, is
                // therefore skipped; null effects are ignored.
                if (effect != null) {
                    long l = effect.token;
                    if (l > activity.lastEffectTime) {
                        activity.lastEffectTime = l;
                        int i2 = 0;
                        // Ordinal 0 sets result -1 (RESULT_OK) and finishes, 1 starts the Google
                        // flow, and 2 opens the Apple page; any other ordinal does nothing.
                        switch (effect.effectType.ordinal()) {
                            case 0:
                                activity.setResult(-1);
                                activity.finish();
                                break;
                            case 1:
                                app.authflow.AuthManager authManager = activity.viewModel.bootstrap;
                                AuthTransaction authTransaction = authManager.transaction;
                                // The Google flow needs a transaction that exists, is linked and
                                // has a non-blank pollUrl. Each missing condition opens the
                                // fallback dialog with its own reason code.
                                if (authTransaction == null) {
                                    activity.showGoogleFallbackDialog("MISSING_TRANSACTION");
                                    return;
                                } else if (!authTransaction.linked) {
                                    activity.showGoogleFallbackDialog("GOOGLE_NOT_SUPPORTED");
                                    return;
                                } else {
                                    String str = authTransaction.pollUrl;
                                    // The client id must contain at least one non-whitespace character.
                                    if (str != null) {
                                        int length = str.length();
                                        // The scan stops at the first non-whitespace code point,
                                        // so a null, empty or all-whitespace pollUrl falls out of
                                        // the loop to the MISSING_GOOGLE_CLIENT_ID dialog.
                                        while (i2 < length) {
                                            int codePoint0 = str.codePointAt(i2);
                                            if (!Character.isWhitespace(codePoint0)) {
                                                HaloCallbacks haloCallbacks = activity.disposables;
                                                haloCallbacks.getClass();
                                                // A non-null reason shows the unavailable message
                                                // and leaves the loading state untouched.
                                                GoogleCredentialCoordinator.UnavailableReason playServicesUnavailableReason = HaloCallbacks.getPlayServicesUnavailableReason(activity);
                                                if (playServicesUnavailableReason != null) {
                                                    activity.showGoogleUnavailable(playServicesUnavailableReason);
                                                } else {
                                                    // fallbackActive is set here; the renderer reads it
                                                    // to keep the loading overlay hidden while loading
                                                    // is set on both the view model and the published
                                                    // state.
                                                    activity.handler.removeCallbacks(activity.retryRunnable);
                                                    activity.fallbackPaused = false;
                                                    activity.fallbackActive = true;
                                                    JalsaNoViewModel viewModel = activity.viewModel;
                                                    viewModel.currentAction = JalsaNoAction.GOOGLE;
                                                    viewModel.loading = true;
                                                    AuthUiState currentState = viewModel.currentState();
                                                    Integer valueOf = 0;
                                                    viewModel.uiState.setValue(currentState.copy(null, Boolean.TRUE, valueOf, valueOf, null, null));
                                                    String str2 = authTransaction.pollUrl;
                                                    String str3 = authTransaction.redirectUrl;
                                                    HaloCallbacks coordinator = haloCallbacks;
                                                    HaloCallbacks cls = new HaloCallbacks(activity);
                                                    // The existing coordinator's signal is cancelled
                                                    // before the new request, and availability is
                                                    // checked a second time. A fresh HaloCallbacks bound
                                                    // to the activity receives either the unavailable
                                                    // reason or the credential result.
                                                    coordinator.cancelSignal();
                                                    GoogleCredentialCoordinator.UnavailableReason playServicesUnavailableReason2 = HaloCallbacks.getPlayServicesUnavailableReason(activity);
                                                    if (playServicesUnavailableReason2 != null) {
                                                        cls.onUnavailable(playServicesUnavailableReason2);
                                                    } else {
                                                        coordinator.requestCredential(activity, str2, str3, true, cls);
                                                    }
                                                }
                                                return;
                                            }
                                            i2 += Character.charCount(codePoint0);
                                        }
                                    }
                                    activity.showGoogleFallbackDialog("MISSING_GOOGLE_CLIENT_ID");
                                }
                                break;
                            case 2:
                                // leftForApple is cleared on every Apple effect, before the URI is
                                // checked.
                                activity.leftForApple = false;
                                Uri uri = effect.uri;
                                if (uri != null) {
                                    String str = uri.toString();
                                    if (str != null) {
                                        int length = str.length();
                                        int codePoint0;
                                        // A null, empty or blank URI string, a parse failure, any
                                        // mismatch below, or a failure to start the tab all leave
                                        // the loop and reach showUnknownError.
                                        for (; i2 < length; i2 += Character.charCount(codePoint0)) {
                                            codePoint0 = str.codePointAt(i2);
                                            if (!Character.isWhitespace(codePoint0)) {
                                                // Only the Apple authorize page over HTTPS on the default port is opened.
                                                try {
                                                    URI authorizeUri = URI.create(str);
                                                    // A URI that has user info before the host, or port
                                                    // 8443, is rejected even when the scheme, host and
                                                    // path match; an explicit port 443 is accepted.
                                                    if (!"https".equalsIgnoreCase(authorizeUri.getScheme()) || !"appleid.apple.com".equalsIgnoreCase(authorizeUri.getHost()) || !"/auth/authorize".equals(authorizeUri.getPath()) || authorizeUri.getRawUserInfo() != null) {
                                                        break;
                                                    }
                                                    if (authorizeUri.getPort() != -1 && authorizeUri.getPort() != 443) {
                                                        break;
                                                    }
                                                } catch (IllegalArgumentException e3) {
                                                    break;
                                                }
                                                try {
                                                    // The tab opens the original Uri, not the parsed
                                                    // URI, and shows the page title.
                                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                                    builder.setShowTitle(true);
                                                    CustomTabsIntent builderIntentBuilder = builder.build();
                                                    Intent intent = builderIntentBuilder.intent;
                                                    intent.setData(uri);
                                                    ContextCompat.startActivity(activity, intent, builderIntentBuilder.startAnimationBundle);
                                                    return;
                                                } catch (RuntimeException e3) {
                                                    // Falls through to the error below.
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                activity.viewModel.showUnknownError();
                        }
                    }
                }
                break;
            }
            case 1: {
                JalsaNoActivity activity = this.activity;
                AuthUiState state = (AuthUiState) value;
                int i = JalsaNoActivity.UNSET_CODE;
                int stateStatusRes = state.statusRes;
                // Once passwordResetComplete is set, the renderer shows the success fragment in
                // place of the screen the state names.
                if (stateStatusRes == R.string.native_auth_reset_success) {
                    activity.passwordResetComplete = true;
                }
                // The flag is consumed here, and the dialog is reopened only while both loading
                // flags still hold.
                if (activity.cancelConfirmationShown) {
                    activity.cancelConfirmationShown = false;
                    if (state.loading && activity.viewModel.loading) {
                        activity.showCancelSignInDialog();
                    }
                }
                // Once either loading flag is false there is nothing left to cancel, so the dialog
                // is dismissed and its reference dropped.
                if (!state.loading || !activity.viewModel.loading) {
                    AlertDialog cancelSignInDialog = activity.cancelSignInDialog;
                    if (cancelSignInDialog != null) {
                        cancelSignInDialog.dismiss();
                        activity.cancelSignInDialog = null;
                    }
                }
                ErrorToastState toastState = activity.errorToastState;
                int stateErrorRes = state.errorRes;
                // The same error id in successive states produces one toast. A state with no error
                // resets the tracker, so that id can toast again later.
                if (stateErrorRes == 0) {
                    toastState.lastErrorRes = 0;
                } else if (toastState.lastErrorRes != stateErrorRes) {
                    toastState.lastErrorRes = stateErrorRes;
                    activity.showToast(stateErrorRes);
                }
                View initialProgressView = activity.initialProgressView;
                AuthAttemptState bootstrapGate = activity.viewModel.bootstrapGate;
                int initialProgressVisibility;
                // inFlight is read under the gate's monitor; 0 and 8 are View.VISIBLE and
                // View.GONE.
                synchronized (bootstrapGate) {
                    initialProgressVisibility = bootstrapGate.inFlight ? 0 : 8;
                }
                initialProgressView.setVisibility(initialProgressVisibility);
                // The overlay shows while the state is loading, unless a Google fallback is
                // active. While it is shown, the form behind it gets accessibility importance 4
                // (no-hide-descendants), and the cancel button appears only if the view model is
                // also loading.
                boolean loadingVisibility = state.loading && !activity.fallbackActive;
                activity.loadingLayout.setVisibility(loadingVisibility ? View.VISIBLE : View.GONE);
                activity.authSurfaceView.setImportantForAccessibility(loadingVisibility ? 4 : 0);
                View loadingActionsVisibility = activity.cancelLoadingButton;
                boolean showLoadingActions = loadingVisibility && activity.viewModel.loading;
                loadingActionsVisibility.setVisibility(!showLoadingActions ? View.GONE : View.VISIBLE);
                boolean polling = activity.viewModel.polling;
                // The polling flag switches both overlay texts to the Apple waiting copy.
                activity.loadingMessageView.setText(polling ? R.string.native_auth_apple_waiting_title : R.string.native_auth_working);
                activity.loadingHintView.setText(polling ? R.string.native_auth_apple_waiting : R.string.native_auth_working_hint);
                Fragment fragment, fragment3;
                if (activity.passwordResetComplete) {
                    fragment = activity.getSupportFragmentManager().findFragmentById(R.id.jalsaNoContainer);
                    // The success fragment is added only if the container does not already hold
                    // one, so repeated states do not recreate it.
                    if (!(fragment instanceof PasswordSuccessFragment)) {
                        activity.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.jalsaNoContainer, new PasswordSuccessFragment(), "PASSWORD_RESET_COMPLETE")
                                .commit();
                    }
                    activity.setToolbarTitle(R.string.account_password_updated_title);
                } else {
                    String screenName = state.screen.name();
                    fragment = activity.getSupportFragmentManager().findFragmentById(R.id.jalsaNoContainer);
                    // Fragments are tagged with the screen's enum name. A state naming the same
                    // screen as the current tag therefore keeps the existing fragment and its
                    // input, while the toolbar title is still set every time.
                    if (fragment == null || !screenName.equals(fragment.getTag())) {
                        // Ordinals 1 to 4 map to register, verify, forgot and reset; ordinal 0 and
                        // any other value fall back to the login fragment and title.
                        switch (state.screen.ordinal()) {
                            case 1:
                                fragment3 = new RegisterFragment();
                                break;
                            case 2:
                                fragment3 = new VerifyEmailFragment();
                                break;
                            case 3:
                                fragment3 = new ForgotPasswordFragment();
                                break;
                            case 4:
                                fragment3 = new ResetPasswordFragment();
                                break;
                            default:
                                fragment3 = new LoginFragment();
                        }
                        activity.getSupportFragmentManager().beginTransaction()
                                .replace(R.id.jalsaNoContainer, fragment3, screenName)
                                .commit();
                    }
                    switch (state.screen.ordinal()) {
                        case 1:
                            activity.setToolbarTitle(R.string.native_auth_register_heading);
                            break;
                        case 2:
                            activity.setToolbarTitle(R.string.native_auth_verify_heading);
                            break;
                        case 3:
                            activity.setToolbarTitle(R.string.native_auth_forgot_heading);
                            break;
                        case 4:
                            activity.setToolbarTitle(R.string.native_auth_reset_heading);
                            break;
                        default:
                            activity.setToolbarTitle(R.string.native_auth_title);
                    }
                }
                // When a state stops loading while polling is still set, the wait continues. A
                // mode-0 AuthRunnable is posted to the loading layout, so schedulePoll runs after
                // this render rather than inside the observer.
                if (activity.viewModel.polling && !state.loading) {
                    View loadingLayout2 = activity.loadingLayout;
                    JalsaNoViewModel viewModel = activity.viewModel;
                    viewModel.getClass();
                    Runnable authRunnable = new AuthRunnable(viewModel, 0);
                    loadingLayout2.post(authRunnable);
                }
            }
        }
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        // Results go straight to the activity's onActivityResult, unfiltered.
        activity.onActivityResult(requestCode, resultCode, data);
    }
}
