/*
 * Runs a screen that sets or changes the account password through ChangePasswordViewModel.
 * onCreate binds the views, wires the visibility toggles, submit, retry and keyboard-action
 * listeners, and observes the view model state through TaggedHandler. If the saved bundle says
 * success was already shown, it shows the success panel again and returns before any of that
 * wiring and before creating the view model. submitPasswordChange checks the input locally
 * (current password in CHANGE mode, PasswordPolicy, confirmation match) and reports a failure
 * through formController and a toast. If the input passes, it moves the state to SUBMITTING and
 * calls the view model's passwordApi. showSuccess replaces the form with a success panel. The
 * success flags and the last local error survive recreation through the saved bundle.
 */
package com.fenrivel.haloswan.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import callbacks.PasswordResultCallback
import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi
import com.fenrivel.haloswan.ui.ChangePasswordViewModel.Phase
import com.fenrivel.haloswan.ui.ChangePasswordViewModel.UiError
import com.fenrivel.haloswan.ui.auth.JalsaNoInputValidator.NewPasswordIssue
import app.offer.state.StringPairListener
import app.ui.handlers.ChangePasswordClickListener
import app.ui.handlers.ChangePasswordEditorListener
import app.ui.handlers.FormClickListener
import insets.EdgeToEdgeHelper
import app.callbacks.LanguageUtils
import app.halo.handlers.TaggedHandler
import app.dispatch5.TaskDispatcher
import app.jalsano.PasswordPolicy

class ChangePasswordActivity : AppCompatActivity() {
    var toolbar: Toolbar? = null
    lateinit var formScroll: View
    lateinit var currentPasswordGroup: View
    lateinit var loadErrorContainer: View
    lateinit var initialProgress: View
    lateinit var submitProgress: View
    lateinit var retryButton: View
    lateinit var currentPasswordInput: EditText
    lateinit var newPasswordInput: EditText
    lateinit var confirmPasswordInput: EditText
    lateinit var currentToggle: ImageView
    lateinit var newToggle: ImageView
    lateinit var confirmToggle: ImageView
    lateinit var subtitleText: TextView
    lateinit var errorText: TextView
    lateinit var loadErrorText: TextView
    lateinit var submitButton: TextView
    lateinit var formController: StringPairListener
    @JvmField var viewModel: ChangePasswordViewModel? = null
    @JvmField var toast: Toast? = null
    /**
     * Server-side error last applied to the form; each local validation failure resets it to NONE
     * so a server message does not sit beside a local one.
     */
    @JvmField var uiError = UiError.NONE
    @JvmField var successShown = false
    /**
     * True for CHANGE mode and false for SET; saved so a recreated success panel is rebuilt with
     * the same mode.
     */
    var passwordChanged = false
    /**
     * String resource of the last local validation error, 0 when none; saved and shown again by
     * onRestoreInstanceState.
     */
    @JvmField var localErrorRes = 0
    /**
     * Read back from the saved bundle at the start of onCreate, before any view or observer
     * exists, and saved again on each onSaveInstanceState.
     */
    @JvmField var errorToastRes = 0

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageUtils.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            errorToastRes = savedInstanceState.getInt(STATE_ERROR_TOAST)
        }
        EdgeToEdgeHelper.prepare(this)
        setContentView(R.layout.activity_change_password)
        EdgeToEdgeHelper.applyInsets(this)

        bindViews()
        toolbar?.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.setNavigationOnClickListener(ChangePasswordClickListener(this, 0))
        }
        setTitleRes(R.string.profile_change_password)
        findViewById<View>(R.id.btnPasswordSuccess)
            .setOnClickListener(ChangePasswordClickListener(this, 1))
        // On this path no view model is created and the form listeners are not attached, so
        // viewModel stays null and submit, resume and restore all return early.
        if (savedInstanceState?.getBoolean(STATE_PASSWORD_SUCCESS_SHOWN) == true) {
            showSuccess(
                if (savedInstanceState.getBoolean(STATE_PASSWORD_SUCCESS_CHANGED)) {
                    HaloAccountPasswordApi.Mode.CHANGE
                } else {
                    HaloAccountPasswordApi.Mode.SET
                },
            )
            return
        }
        updatePasswordToggle(currentPasswordInput, currentToggle)
        currentToggle.setOnClickListener(FormClickListener(this, currentPasswordInput, currentToggle, 0))
        updatePasswordToggle(newPasswordInput, newToggle)
        newToggle.setOnClickListener(FormClickListener(this, newPasswordInput, newToggle, 0))
        updatePasswordToggle(confirmPasswordInput, confirmToggle)
        confirmToggle.setOnClickListener(FormClickListener(this, confirmPasswordInput, confirmToggle, 0))
        submitButton.setOnClickListener(ChangePasswordClickListener(this, 2))
        confirmPasswordInput.setOnEditorActionListener(ChangePasswordEditorListener(this))
        val vm = ViewModelProvider(this)[ChangePasswordViewModel::class.java]
        viewModel = vm
        retryButton.setOnClickListener(ChangePasswordClickListener(this, 3))
        vm.state.observe(this, TaggedHandler(this, 11))
    }

    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)
        formScroll = findViewById(R.id.passwordFormScroll)
        currentPasswordGroup = findViewById(R.id.currentPasswordGroup)
        loadErrorContainer = findViewById(R.id.passwordLoadErrorContainer)
        initialProgress = findViewById(R.id.passwordInitialProgress)
        submitProgress = findViewById(R.id.passwordSubmitProgress)
        retryButton = findViewById(R.id.btnRetryPasswordPage)
        currentPasswordInput = findViewById(R.id.editCurrentPassword)
        newPasswordInput = findViewById(R.id.editNewPassword)
        confirmPasswordInput = findViewById(R.id.editConfirmPassword)
        currentToggle = findViewById(R.id.btnToggleCurrentPassword)
        newToggle = findViewById(R.id.btnToggleNewPassword)
        confirmToggle = findViewById(R.id.btnToggleConfirmPassword)
        subtitleText = findViewById(R.id.tvPasswordSubtitle)
        errorText = findViewById(R.id.tvPasswordError)
        loadErrorText = findViewById(R.id.tvPasswordLoadError)
        submitButton = findViewById(R.id.btnSubmitPassword)
        // Error messages for the form are routed through this controller, which holds the scroll
        // view and the error text.
        formController = StringPairListener(
            formScroll, errorText, TaskDispatcher(this, 28)
        )
    }

    /**
     * The successShown guard makes repeat calls no-ops; clearing the three inputs removes the
     * typed passwords from the views before they are hidden.
     */
    fun showSuccess(mode: HaloAccountPasswordApi.Mode) {
        if (successShown) return
        successShown = true
        passwordChanged = mode == HaloAccountPasswordApi.Mode.CHANGE
        currentPasswordInput.text.clear()
        newPasswordInput.text.clear()
        confirmPasswordInput.text.clear()
        setResult(RESULT_OK)
        initialProgress.visibility = View.GONE
        formScroll.visibility = View.GONE
        loadErrorContainer.visibility = View.GONE
        submitProgress.visibility = View.GONE
        findViewById<View>(R.id.passwordSuccess).visibility = View.VISIBLE
        setTitleRes(R.string.account_password_updated_title)
        // In SET mode the message keeps the layout's own text; only CHANGE swaps in the
        // change-success string.
        if (passwordChanged) {
            findViewById<TextView>(R.id.tvPasswordSuccessMessage)
                .setText(R.string.account_password_change_success)
        }
    }

    fun setTitleRes(titleRes: Int) {
        // The toolbar is installed as the action bar only when it was found, so without it the
        // title goes to the toolbar directly, which is a no-op if that is null too.
        when {
            supportActionBar != null -> supportActionBar?.setTitle(titleRes)
            else -> toolbar?.setTitle(titleRes)
        }
    }

    fun updatePasswordToggle(input: EditText, toggle: ImageView) {
        // A masked field shows the open-eye icon and the show-password description; an unmasked
        // one shows the crossed-out eye and hide-password, so the icon names the action a tap
        // would take.
        val masked = input.transformationMethod is PasswordTransformationMethod
        toggle.setImageResource(
            if (masked) R.drawable.ic_auth_eye else R.drawable.ic_auth_eye_off,
        )
        toggle.contentDescription = getString(
            if (masked) R.string.native_auth_show_password else R.string.native_auth_hide_password,
        )
    }

    fun submitPasswordChange() {
        val vm = viewModel ?: return
        // Submission requires a ready view model whose state is READY with a known mode; a second
        // tap during SUBMITTING stops here because the phase is no longer READY.
        if (!vm.isReady) return
        val current = vm.state.value ?: return
        val mode = current.mode
        if (current.phase != Phase.READY || mode == null) return
        localErrorRes = 0
        formController.clearError()
        val currentPassword = currentPasswordInput.text.toString()
        val newPassword = newPasswordInput.text.toString()
        // Only CHANGE mode needs the old password; SET mode goes straight to checking the new
        // password.
        if (mode == HaloAccountPasswordApi.Mode.CHANGE &&
            TextUtils.isEmpty(currentPassword)
        ) {
            localErrorRes = R.string.account_password_current_required
            formController.showError(R.string.account_password_current_required)
            uiError = UiError.NONE
            toast?.cancel()
            val createdToast = Toast.makeText(applicationContext, R.string.account_password_current_required, Toast.LENGTH_SHORT)
            toast = createdToast
            createdToast.show()
            currentPasswordInput.requestFocus()
            return
        }
        val issue = PasswordPolicy.checkPassword(newPassword)
        if (issue != NewPasswordIssue.NONE) {
            // LENGTH gets its own message, and every other non-NONE issue from PasswordPolicy is
            // reported as too weak.
            val issueRes = when (issue) {
                NewPasswordIssue.LENGTH -> R.string.native_auth_password_invalid_length
                else -> R.string.native_auth_password_too_weak
            }
            localErrorRes = issueRes
            formController.showError(issueRes)
            uiError = UiError.NONE
            toast?.cancel()
            val createdToast = Toast.makeText(applicationContext, issueRes, Toast.LENGTH_SHORT)
            toast = createdToast
            createdToast.show()
            newPasswordInput.requestFocus()
            return
        }
        // contentEquals compares the String with the Editable's characters, so an empty new
        // password and an empty confirmation count as matching.
        if (!newPassword.contentEquals(confirmPasswordInput.text)) {
            localErrorRes = R.string.native_auth_password_mismatch
            formController.showError(R.string.native_auth_password_mismatch)
            uiError = UiError.NONE
            toast?.cancel()
            val createdToast = Toast.makeText(applicationContext, R.string.native_auth_password_mismatch, Toast.LENGTH_SHORT)
            toast = createdToast
            createdToast.show()
            confirmPasswordInput.requestFocus()
            return
        }

        // The soft keyboard is hidden and focus cleared only once all local checks pass.
        currentFocus?.let { focused ->
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(focused.windowToken, 0)
            (focused as? View)?.clearFocus()
        }

        // SET mode sends null instead of an old password.
        val oldPassword = if (mode != HaloAccountPasswordApi.Mode.CHANGE) null else currentPassword
        // Only submit while the view model is still ready and holds a session
        val state = vm.state
        if (vm.isReady) {
            val latest = state.value
            if (latest != null && latest.phase == Phase.READY) {
                val latestMode = latest.mode
                val session = vm.session
                if (latestMode != null && session != null) {
                    // The incremented counter and the current generation go to
                    // PasswordResultCallback, which ties the result to this request; with a
                    // counter of 2 this request uses id 3.
                    val requestId = ++vm.requestCounter
                    val generation = vm.generation
                    // SUBMITTING is published before the network call, so a second submit attempt
                    // fails the READY check at the top of this method.
                    state.value = ChangePasswordState(Phase.SUBMITTING, latestMode, UiError.NONE)
                    try {
                        vm.pendingCall = vm.passwordApi.changePassword(
                            session,
                            latestMode,
                            oldPassword,
                            newPassword,
                            PasswordResultCallback(vm, requestId, generation, latestMode, 6),
                        )
                    } catch (e: RuntimeException) {
                        // A RuntimeException thrown while starting the call becomes an UNKNOWN
                        // submit error for the same mode, and pendingCall is left unchanged.
                        state.value = ChangePasswordState.ofSubmitError(latestMode, UiError.UNKNOWN)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        toast?.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_PASSWORD_SUCCESS_SHOWN, successShown)
        outState.putBoolean(STATE_PASSWORD_SUCCESS_CHANGED, passwordChanged)
        outState.putInt(STATE_LOCAL_ERROR, localErrorRes)
        outState.putInt(STATE_ERROR_TOAST, errorToastRes)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The local error is shown again only when the form is READY with no server error, so a
        // restored state with a server error keeps its own message.
        if (successShown) return
        val vm = viewModel ?: return
        val current = vm.state.value ?: return
        if (current.phase != Phase.READY || current.uiError != UiError.NONE) return
        localErrorRes = savedInstanceState.getInt(STATE_LOCAL_ERROR)
        if (localErrorRes != 0) {
            formController.showError(localErrorRes)
        }
    }

    override fun onResume() {
        super.onResume()
        val vm = viewModel ?: return
        vm.isReady
    }

    companion object {
        const val DEFAULT_VALUE = 0
        private const val STATE_PASSWORD_SUCCESS_SHOWN = "password_success_shown"
        private const val STATE_PASSWORD_SUCCESS_CHANGED = "password_success_changed"
        private const val STATE_LOCAL_ERROR = "password_local_error"
        private const val STATE_ERROR_TOAST = "password_error_toast"

        @JvmStatic
        fun getErrorMessageRes(error: UiError): Int {
            return when (error.ordinal) {
                1 -> R.string.account_password_current_incorrect
                2 -> R.string.account_password_mode_changed
                3 -> R.string.account_password_session_expired
                4 -> R.string.account_password_invalid_input
                5 -> R.string.native_auth_rate_limited
                6 -> R.string.native_auth_network_error
                7 -> R.string.account_password_server_error
                else -> R.string.account_password_unknown_error
            }
        }
    }
}
