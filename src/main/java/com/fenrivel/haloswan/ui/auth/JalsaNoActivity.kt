/*
 * Runs a native sign-in screen whose state lives in JalsaNoViewModel. onCreate binds the views,
 * restores saved fields from the Bundle and observes the view model's uiState and effects. On the
 * view model's first start, it either resumes a pending sign-in transaction, taken from memory or
 * from an AES-GCM encrypted SharedPreferences entry, or starts a fresh prewarm login. Back
 * presses, the cancel-sign-in dialog and the Google fallback dialog all go through the view model
 * to reset or restart auth. A retry task on the main-thread handler is paused and reposted as
 * focus and resume state change. Google browser results reach onActivityResult, which checks a
 * generation saved before launch and then exchanges the response for tokens or retires that
 * generation.
 */
package com.fenrivel.haloswan.ui.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.adapters.DispatchHolder
import app.auth.AuthExchangeCallback
import app.auth.AuthManager
import app.auth.nativeflow.JalsaNoUtils
import app.callbacks.LanguageUtils
import app.core.BitSetDelegate
import app.jalsano.HeaderClickListener
import app.jalsano.JalsaNoCallback
import app.jalsano.JalsaNoStartTask
import app.ui2.HaloCallbacks
import bootstrap.ActivityBootstrapper
import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus
import com.fenrivel.haloswan.helper.DialogFactory
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel.Screen
import com.fenrivel.haloswan.ui.auth.provider.GoogleCredentialCoordinator
import app.authflow.AuthTransaction
import app.security.AuthStateCrypto
import app.toast.ErrorToastState
import insets.EdgeToEdgeHelper
import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import org.json.JSONObject

class JalsaNoActivity : AppCompatActivity() {
    @JvmField
    var disposables: HaloCallbacks? = null
    @JvmField
    var authSurfaceView: View? = null
    @JvmField
    var initialProgressView: View? = null
    @JvmField
    var loadingLayout: View? = null
    @JvmField
    var loadingMessageView: TextView? = null
    @JvmField
    var loadingHintView: TextView? = null
    @JvmField
    var cancelLoadingButton: View? = null
    @JvmField
    var cancelSignInDialog: AlertDialog? = null
    @JvmField
    var cancelConfirmationShown = false
    lateinit var viewModel: JalsaNoViewModel
    @JvmField
    var passwordResetComplete = false
    @JvmField
    var leftForApple = false
    @JvmField
    var lastEffectTime = 0L
    @JvmField
    var pendingGoogleWebGeneration = 0L
    // The generation of the Google web token exchange in flight; 0 when none runs.
    @JvmField
    var pendingRequestId = 0L
    @JvmField
    var errorToastState = ErrorToastState()
    @JvmField
    var toast: Toast? = null
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    @JvmField
    var fallbackDialog: AlertDialog? = null
    @JvmField
    var toolbar: Toolbar? = null
    @JvmField
    val retryRunnable = JalsaNoStartTask(this, 0)
    @JvmField
    var fallbackActive = false
    @JvmField
    var fallbackPaused = false

    /**
     * Removes any queued retry and clears both flags, so neither onResume nor a focus change
     * reposts it. onDestroy and showGoogleUnavailable call this.
     */
    fun cancelPendingRetry() {
        handler.removeCallbacks(retryRunnable)
        fallbackPaused = false
        fallbackActive = false
    }

    // ── 1. 生命周期 (Lifecycle) & 预热 (Bootstrap) ───────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityBootstrapper.install(this, savedInstanceState, JalsaNoCallback(this, 0))
        EdgeToEdgeHelper.prepare(this)
        setContentView(R.layout.activity_native_auth)
        EdgeToEdgeHelper.applyInsets(this)

        // findViewById can return null. The also block then does not run, so no support action bar
        // is installed.
        toolbar = findViewById<Toolbar>(R.id.toolbar)?.also { bar ->
            setSupportActionBar(bar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            bar.setNavigationOnClickListener(HeaderClickListener(this, 0))
        }
        setToolbarTitle(R.string.native_auth_title)
        // The callback is always enabled, so every back press goes to handleBackPressed and the
        // system never finishes the activity on its own.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = handleBackPressed()
            },
        )

        // ViewModelProvider returns the same JalsaNoViewModel across configuration changes. That
        // is why the started flag below decides whether auth begins.
        viewModel = ViewModelProvider(this)[JalsaNoViewModel::class.java]
        disposables = HaloCallbacks()
        authSurfaceView = findViewById(R.id.authSurface)
        initialProgressView = findViewById(R.id.initialAuthProgress)
        loadingLayout = findViewById(R.id.layoutAuthLoading)
        loadingMessageView = findViewById(R.id.tvLoadingMessage)
        loadingHintView = findViewById(R.id.tvLoadingHint)
        cancelLoadingButton = findViewById(R.id.btnCancelLoading)
        // The screen name defaults to "LOGIN" when the key is missing. valueOf throws on an
        // unknown name, which also falls back to LOGIN. For example, a saved "VERIFY" restores
        // VERIFY.
        if (savedInstanceState != null) {
            passwordResetComplete = savedInstanceState.getBoolean("password_reset_complete")
            cancelConfirmationShown = savedInstanceState.getBoolean("auth_cancel_confirmation")
            val restoredScreen = try {
                Screen.valueOf(savedInstanceState.getString("native_auth_screen", "LOGIN"))
            } catch (_: IllegalArgumentException) {
                Screen.LOGIN
            }
            val restoredEmail = savedInstanceState.getString("native_auth_email")
            val restoredResendAt = savedInstanceState.getLong("native_auth_resend_at", 0L)
            val restoredAwaitingApple = savedInstanceState.getBoolean("native_auth_awaiting_apple", false)
            // copy keeps loading, errorRes and statusRes from the current state. It replaces the
            // screen, the message (the saved email) and the resend timestamp.
            val state = viewModel.currentState()
            viewModel.uiState.setValue(
                state.copy(restoredScreen, state.loading, state.errorRes, state.statusRes, restoredEmail, restoredResendAt)
            )
            viewModel.polling = restoredAwaitingApple
            leftForApple = savedInstanceState.getBoolean("native_auth_left_for_apple", false)
            lastEffectTime = savedInstanceState.getLong("native_auth_last_effect", 0L)
            errorToastState.lastErrorRes = savedInstanceState.getInt("native_auth_last_error_toast", 0)
            pendingGoogleWebGeneration = savedInstanceState.getLong("native_auth_google_web_generation", 0L)
            pendingRequestId = savedInstanceState.getLong("native_auth_google_web_exchange", 0L)
        }

        cancelLoadingButton?.setOnClickListener(HeaderClickListener(this, 1))

        // The observers are added after the restored state is set, so the first value they receive
        // already includes it.
        viewModel.uiState.observe(this, JalsaNoCallback(this, 1))
        viewModel.effects.observe(this, JalsaNoCallback(this, 2))

        val model = viewModel
        // This block runs only once per view model instance, so recreating the activity does not
        // start sign-in again.
        if (!model.started) {
            model.started = true
            val context = applicationContext
            model.appContext = context
            val store = model.bootstrap
            store.context = context.applicationContext
            var pending = store.transaction
            // 内存中没有可用的待处理登录时，尝试从加密存储中恢复
            if (pending == null || pending.isExpired() || app.authflow.AuthManager.isTerminal(pending.status)) {
                // An in-memory transaction that is expired or terminal is dropped and its stored
                // copy is cleared. loadingPending is then reset so the storage load below can
                // claim it.
                if (pending != null) {
                    store.transaction = null
                    JalsaNoUtils.clearPendingAuth(store.context)
                    store.loadingPending.set(false)
                }
                // compareAndSet lets only one caller load from storage. If the flag is already
                // held, pending becomes null and a fresh login starts.
                if (store.loadingPending.compareAndSet(false, true)) {
                    val storeContext = store.context
                    val raw = storeContext.applicationContext
                        .getSharedPreferences("haloswan_native_auth_pending_encrypted", Context.MODE_PRIVATE)
                        .getString("pending", null)
                    var loaded: AuthTransaction? = null
                    // The stored entry is a JSON envelope holding a base64 iv and ciphertext. It
                    // is decrypted with AES-GCM using a 128-bit tag and the key from
                    // AuthStateCrypto.
                    if (!raw.isNullOrBlank()) {
                        try {
                            val envelope = JSONObject(raw)
                            val iv = Base64.getDecoder().decode(envelope.getString("iv"))
                            val ciphertext = Base64.getDecoder().decode(envelope.getString("ciphertext"))
                            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                            cipher.init(Cipher.DECRYPT_MODE, AuthStateCrypto.getSecretKey(), GCMParameterSpec(128, iv))
                            val payload = JSONObject(String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8))
                            val status = JalsaNoStatus.fromString(payload.getString("status"))
                            val expiresAt = payload.getLong("expiresAt")
                            // Only an unexpired, non-terminal transaction is loaded. For example,
                            // an expiresAt in the past, or a status of CLAIMED, clears the storage
                            // and leaves loaded null.
                            if (expiresAt > System.currentTimeMillis()
                                && status != JalsaNoStatus.CLAIMED
                                && status != JalsaNoStatus.CANCELLED
                                && status != JalsaNoStatus.EXPIRED
                                && status != JalsaNoStatus.FAILED
                            ) {
                                // The transaction keeps the verifier, nonce and state in provider,
                                // redirectUrl and callbackUrl, the Google client id in pollUrl, the
                                // Google and Apple offers in linked and verified, the reset email in
                                // subject and the claim key in message.
                                loaded = AuthTransaction(
                                    JalsaNoUtils.readString(payload, "id"),
                                    JalsaNoUtils.readString(payload, "secret"),
                                    expiresAt,
                                    status,
                                    JalsaNoUtils.readString(payload, "verifier"),
                                    JalsaNoUtils.readString(payload, "nonce"),
                                    JalsaNoUtils.readString(payload, "state"),
                                    0L,
                                    JalsaNoUtils.readString(payload, "googleClientId"),
                                    payload.optBoolean("google"),
                                    payload.optBoolean("apple"),
                                    JalsaNoUtils.readString(payload, "resetEmail"),
                                    JalsaNoUtils.readString(payload, "claimKey"),
                                    payload.optBoolean("applePending", false),
                                    JalsaNoUtils.readString(payload, "errorCode"),
                                )
                            } else {
                                JalsaNoUtils.clearPendingAuth(storeContext)
                            }
                        } catch (e: Exception) {
                            // Any parse, decode or decryption failure clears the stored entry
                            // rather than keeping it for a later attempt. A tampered ciphertext,
                            // for example, fails the GCM tag check and throws here.
                            JalsaNoUtils.clearPendingAuth(storeContext)
                        }
                    }
                    if (loaded != null) {
                        // The stored copy carries generation 0L. A fresh generation from
                        // AuthManager replaces it and is recorded in pendingId, so later updates
                        // can be matched to this load.
                        val generation = AuthManager.getInstance().nextGeneration()
                        store.pendingId.set(generation)
                        pending = AuthTransaction(
                            loaded.transactionId,
                            loaded.challengeToken,
                            loaded.expiresAt,
                            loaded.status,
                            loaded.provider,
                            loaded.redirectUrl,
                            loaded.callbackUrl,
                            generation,
                            loaded.pollUrl,
                            loaded.linked,
                            loaded.verified,
                            loaded.subject,
                            loaded.message,
                            loaded.pending,
                            loaded.errorCode,
                        )
                        store.transaction = pending
                        // The rebuilt transaction is written back to storage. If that fails, the
                        // in-memory copy is dropped, pendingId is cleared only if it still holds
                        // this generation, the generation is retired, and sign-in starts fresh.
                        if (!JalsaNoUtils.savePendingAuth(store.context, pending)) {
                            store.transaction = null
                            store.pendingId.compareAndSet(generation, 0L)
                            AuthManager.getInstance().bumpGeneration(generation)
                            pending = null
                        }
                    } else {
                        pending = null
                    }
                } else {
                    pending = null
                }
            }
            // Only PENDING, VERIFICATION_REQUIRED and AUTHORIZED are resumed. The transaction's
            // pending flag becomes polling, the view model gets the transaction, and onCreate
            // returns without starting a new login.
            if (pending != null && !pending.isExpired()) {
                val status = pending.status
                if (status == JalsaNoStatus.PENDING || status == JalsaNoStatus.VERIFICATION_REQUIRED
                    || status == JalsaNoStatus.AUTHORIZED
                ) {
                    model.restoredPending = true
                    model.polling = pending.pending
                    model.onTransactionUpdate(pending, model.currentState().screen)
                    return
                }
            }
            // Any transaction still held here is expired or in another status, so it is cleared
            // before the prewarm start.
            if (pending != null) {
                model.bootstrap.clear()
            }
            model.startAuth(applicationContext, Screen.LOGIN, 0, JalsaNoBootstrapCoordinator.Mode.PREWARM)
        }
    }

    override fun onDestroy() {
        // The in-flight Google generation is retired only when the activity is finishing for good.
        // pendingRequestId takes precedence: with 0 there and 42 in pendingGoogleWebGeneration,
        // bumpGeneration(42) runs. On a configuration change both values are kept through the
        // Bundle instead.
        if (isFinishing) {
            var genToUpdate = pendingRequestId
            if (genToUpdate == 0L) {
                genToUpdate = pendingGoogleWebGeneration
            }
            if (genToUpdate > 0L) {
                AuthManager.getInstance().bumpGeneration(genToUpdate)
            }
        }
        // fallbackActive is read before cancelPendingRetry clears it. resetAuth then runs only if
        // a fallback was active, and only when viewModel was ever assigned, because reading an
        // unassigned lateinit would throw.
        val hadActiveDialog = fallbackActive
        cancelPendingRetry()
        disposables?.cancelSignal()
        fallbackDialog?.run { dismiss(); fallbackDialog = null }
        cancelSignInDialog?.run { dismiss(); cancelSignInDialog = null }
        toast?.cancel()
        toast = null
        if (hadActiveDialog && ::viewModel.isInitialized) viewModel.resetAuth()
        super.onDestroy()
    }

    override fun onResume() {
            super.onResume()
            val r = retryRunnable
            val h = handler
            // A retry paused by onPause is reposted 1500 ms after returning. removeCallbacks runs
            // first, so only one copy is ever queued.
            if (fallbackPaused && fallbackActive) {
                fallbackPaused = false
                h.run {
                    removeCallbacks(r)
                    postDelayed(r, 1500)
                }
            }
        if (::viewModel.isInitialized && leftForApple && viewModel.polling) {
            leftForApple = false
            viewModel.schedulePoll()
        }
    }
    override fun attachBaseContext(base: Context) {
        // The saved locale is applied to the base context before any resources are read.
        super.attachBaseContext(LanguageUtils.applySavedLocale(base))
    }
    override fun onPause() {
            // The pending retry is removed while the activity is paused; fallbackPaused records
            // that it must be reposted.
            if (fallbackActive) {
                fallbackPaused = true
                handler.removeCallbacks(retryRunnable)
            }
        if (::viewModel.isInitialized && viewModel.polling) {
            leftForApple = true
        }
        super.onPause()
    }

    /**
     * Losing window focus, for example to a dialog, also pauses the retry, and regaining focus
     * reposts it with the same 1500 ms delay. onResume and this method can both repost, but
     * removeCallbacks keeps a single queued copy.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (fallbackPaused && fallbackActive) {
                fallbackPaused = false
                handler.removeCallbacks(retryRunnable)
                handler.postDelayed(retryRunnable, 1500)
            }
        } else {
            if (fallbackActive) {
                fallbackPaused = true
                handler.removeCallbacks(retryRunnable)
            }
        }
    }

    /**
     * The keys match those read in onCreate. The email is taken from state.message and the resend
     * time from state.timestampMillis.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("password_reset_complete", passwordResetComplete)
        outState.putBoolean("auth_cancel_confirmation", cancelSignInDialog?.isShowing == true)
        viewModel.uiState.value?.let { state ->
            outState.putString("native_auth_screen", state.screen.name)
            outState.putString("native_auth_email", state.message)
            outState.putLong("native_auth_resend_at", state.timestampMillis)
        }
        outState.putBoolean("native_auth_awaiting_apple", viewModel.polling)
        outState.putBoolean("native_auth_left_for_apple", leftForApple)
        outState.putLong("native_auth_last_effect", lastEffectTime)
        outState.putInt("native_auth_last_error_toast", errorToastState.lastErrorRes)
        outState.putLong("native_auth_google_web_generation", pendingGoogleWebGeneration)
        outState.putLong("native_auth_google_web_exchange", pendingRequestId)
        super.onSaveInstanceState(outState)
    }

    // ── 2. 视图交互 (Back & Dialogs) ───────────────────────────────

    fun handleBackPressed() {
        // The checks run in order: a completed password reset, then loading, then a screen other
        // than LOGIN, and only then leaving the activity.
        if (passwordResetComplete) {
            passwordResetComplete = false
            viewModel.showScreenWithMessage(Screen.LOGIN, null)
            return
        }
        val current = viewModel.uiState.value
        // While loading, back never leaves the screen. It only offers the cancel dialog when the
        // view model is awaiting approval.
        if (current?.loading == true) {
            if (viewModel.awaitingApproval) {
                showCancelSignInDialog()
            }
            return
        }
        if (current?.screen != null && current.screen != Screen.LOGIN) {
            // Leaving VERIFY invalidates the current attempt by incrementing the generation,
            // resetting the gate and bootstrap, clearing the pending action and flags, and then
            // starts a new blocking login on LOGIN, rather than only switching screens.
            if (current.screen == Screen.VERIFY) {
                val model = viewModel
                model.generation.incrementAndGet()
                model.bootstrapGate.reset()
                model.bootstrap.bumpGeneration()
                model.resetPendingAction()
                model.awaitingApproval = false
                model.polling = false
                model.restoredPending = false
                model.bootstrap.clear()
                model.startAuth(
                    model.requireContext(),
                    Screen.LOGIN,
                    0,
                    JalsaNoBootstrapCoordinator.Mode.BLOCKING_INTERNAL,
                )
            } else {
                viewModel.showScreenWithMessage(Screen.LOGIN, null)
            }
            return
        }
        // From LOGIN with nothing loading, the same invalidation runs, without clearing
        // restoredPending, before the activity finishes with RESULT_CANCELED.
        val model = viewModel
        model.generation.incrementAndGet()
        model.bootstrapGate.reset()
        model.bootstrap.bumpGeneration()
        model.resetPendingAction()
        model.awaitingApproval = false
        model.polling = false
        model.bootstrap.clear()
        setResult(RESULT_CANCELED)
        finish()
    }

    fun showCancelSignInDialog() {
        val state = viewModel.uiState.value
        // The same conditions as in handleBackPressed are checked again, so a call after loading
        // has ended does nothing. The isShowing check prevents a second dialog from stacking.
        if (state?.loading != true || !viewModel.awaitingApproval) return
        if (cancelSignInDialog?.isShowing == true) return

        val builder = DialogFactory.normal(this)
        builder.themeResId = R.style.HaloSwanTheme_Dialog_Account
        builder.anchorView = cancelLoadingButton
        builder.title = builder.context.getString(R.string.native_auth_cancel_sign_in_title)
        builder.setMessage(R.string.native_auth_cancel_sign_in_message)
        builder.negativeText = builder.context.getString(R.string.native_auth_keep_signing_in)
        builder.cancelable = true
        builder.setPositiveButton(R.string.native_auth_cancel_sign_in_action, JalsaNoCallback(this, 3))
        cancelSignInDialog = builder.show()
    }

    // ── 3. 逻辑路由 (Logic Routing) & UI 渲染 ───────────────────────────

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only REQUEST_GOOGLE_AUTH is handled here; every other request code goes to super.
        if (requestCode == REQUEST_GOOGLE_AUTH) {
            // The id returned by startLoading is what isCurrentGeneration and finishLoading check
            // later in this method.
            val userId = viewModel.startLoading(viewModel.currentState().message, false)
            // The generation moves into pendingRequestId, so a recreation during the token
            // exchange still knows which generation onDestroy should retire.
            val generation = pendingGoogleWebGeneration
            pendingGoogleWebGeneration = 0L
            pendingRequestId = generation
            // Zero means no launch was recorded. The result is then reported as a TRANSIENT error,
            // but only if this loading is still current.
            if (generation == 0L) {
                if (viewModel.isCurrentGeneration(userId)) {
                    viewModel.awaitingApproval = false
                    viewModel.showError(DispatchHolder.forError(JalsaNoError.Code.TRANSIENT))
                }
                return
            }
            // The browser was closed with no data, so the generation is retired and loading stops
            // without an error.
            if (data == null && resultCode == RESULT_CANCELED) {
                AuthManager.getInstance().bumpGeneration(generation)
                viewModel.finishLoading(userId)
                return
            }
            val authManager = AuthManager.getInstance()
            val callback = BitSetDelegate(this, userId, 17)
            // If AuthManager no longer treats the generation as valid, for example because it was
            // already bumped, the response is rejected as stale.
            if (!authManager.generationHolder.isValid(generation)) {
                callback.onAuthFailed("stale google web auth response")
                return
            }
            // Missing data with any result code other than RESULT_CANCELED is a failure.
            if (data == null) {
                authManager.bumpGeneration(generation)
                callback.onAuthFailed("handleGoogleWebAuthResponse: Intent \u4e3a null")
                return
            }
            val response = AuthorizationResponse.fromIntent(data)
            val exception = AuthorizationException.fromIntent(data)
            // A successful authorization is exchanged for tokens asynchronously.
            // AuthExchangeCallback receives the generation and the user id signed in before.
            if (response != null) {
                // The user id is read before the exchange and passed along as the tag.
                val tag = authManager.getUserId()
                val authState = AuthState(response, null)
                val service = authManager.getLoginService(SwanApplication.getInstance())
                service.performTokenRequest(
                    response.createTokenExchangeRequest(),
                    AuthExchangeCallback(authManager, generation, callback, authState, tag),
                )
                return
            }
            // Exception code 1, or the error "social_login_cancelled", is treated as the user
            // cancelling: the generation is retired, pendingRequestId is cleared and loading ends
            // with no error.
            if (exception != null && (exception.code == 1 || "social_login_cancelled" == exception.error)) {
                authManager.bumpGeneration(generation)
                pendingRequestId = 0L
                viewModel.finishLoading(userId)
                return
            }
            if (exception != null) {
                authManager.bumpGeneration(generation)
                callback.onAuthFailed(exception.toJsonString())
                return
            }
            // With neither a response nor an exception, the result is handled like a cancel.
            authManager.bumpGeneration(generation)
            pendingRequestId = 0L
            viewModel.finishLoading(userId)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun setToolbarTitle(titleRes: Int) {
        // The title goes on the support action bar when one is installed, otherwise directly on
        // the toolbar. With neither present, nothing is set.
        supportActionBar?.run { setTitle(titleRes) } ?: run { toolbar?.setTitle(titleRes) }
    }

    fun showToast(messageRes: Int) {
        // A resource id of 0 is ignored, and no toast is shown once the activity is finishing or
        // destroyed.
        if (messageRes == 0 || isFinishing || isDestroyed) return
        toast?.cancel()
        toast = Toast.makeText(applicationContext, messageRes, Toast.LENGTH_SHORT)
        toast?.show()
    }

    fun showGoogleUnavailable(reason: GoogleCredentialCoordinator.UnavailableReason?) {
        cancelPendingRetry()
        // A null reason gives the text "null", because toString is called on the nullable name.
        val msgTag = reason?.name.toString()
        showGoogleFallbackDialog(msgTag)
    }

    fun showGoogleFallbackDialog(reason: String) {
        // resetAuth runs before the guards, so auth is reset even when the dialog is skipped
        // because the activity is finishing or a fallback dialog is already showing.
        viewModel.resetAuth()
        if (isFinishing || isDestroyed) return
        if (fallbackDialog?.isShowing == true) return
        val builder = DialogFactory.normal(this)
        builder.themeResId = R.style.HaloSwanTheme_Dialog_Account
        builder.anchorView = findViewById<View>(R.id.btnGoogle)
        builder.title = builder.context.getString(R.string.native_auth_google_fallback_title)
        builder.setMessage(R.string.native_auth_google_fallback_message)
        val retryListener = JalsaNoStartTask(this, reason)
        builder.negativeText = builder.context.getString(R.string.native_auth_google_fallback_retry)
        builder.cancelable = true
        builder.clickCallback = retryListener
        builder.setPositiveButton(R.string.native_auth_google_fallback_browser, JalsaNoCallback(this, reason))
        builder.dismissCallback = JalsaNoStartTask(this, 2)
        fallbackDialog = builder.show()
        // If show returns no dialog, the attempt is invalidated. uiState then gets loading false,
        // the unavailable message as errorRes, statusRes 0, and nulls for the screen, message and
        // timestamp arguments.
        if (fallbackDialog == null) {
            val model = viewModel
            model.generation.incrementAndGet()
            model.resetPendingAction()
            model.awaitingApproval = false
            val state = model.currentState()
            model.uiState.setValue(state.copy(null, false, R.string.native_auth_google_unavailable, 0, null, null))
        }
    }

    companion object {
        /**
         * The request code matched in onActivityResult; the Google browser launch must use this
         * same value.
         */
        private const val REQUEST_GOOGLE_AUTH = 7301

        // A request or result code that is not set.
        const val UNSET_CODE = 0
    }
}
