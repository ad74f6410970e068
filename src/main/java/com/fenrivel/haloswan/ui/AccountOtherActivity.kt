/*
 * Runs an account-deletion screen that stays open only while the signed-in session it started with
 * is still current. On first creation it records AuthManager's generation; on recreation it
 * restores that generation, the last error and a deletion-completed flag from the saved bundle,
 * and it finishes at once if the user is logged out, the generation has moved on, or deletion
 * already completed. Otherwise it binds the views, gets a SubscriptionViewModel, refreshes it and
 * hands its applyCachedState to AccountDeleteObserver. The delete button's listener leads to
 * showDeleteDialog, whose keyword text and selection are saved while it shows and reopened after
 * recreation. onResume repeats the session check, and onDestroy closes the dialog and any toast.
 */
package com.fenrivel.haloswan.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.auth.AuthManager
import app.server.DialogShowListener
import app.server.InputDialog
import app.ui.handlers.AccountDeleteConfirmListener
import app.ui.handlers.AccountDeleteObserver
import app.ui.handlers.AccountKeywordDismissListener
import app.ui.handlers.AccountOtherClickListener
import app.ui.handlers.AccountOtherRunnable
import app.ui.handlers.SubscriptionViewModel
import insets.EdgeToEdgeHelper
import app.callbacks.LanguageUtils

class AccountOtherActivity : AppCompatActivity() {

    @JvmField var viewModel: SubscriptionViewModel? = null
    lateinit var deleteAccountButton: View
    lateinit var progressView: View
    lateinit var errorText: TextView
    @JvmField var dialog: AlertDialog? = null
    @JvmField var toast: Toast? = null
    /**
     * Generation of the AuthManager session seen when the screen first opened, starting at 0; any
     * later mismatch with currentGeneration() closes the screen.
     */
    @JvmField var entryGeneration = DEFAULT_VALUE.toLong()
    @JvmField var lastError = 0L
    @JvmField var deletionCompleted = false
    @JvmField var keywordInput: AppCompatEditText? = null
    @JvmField var keywordText: String? = null
    @JvmField var keywordSelectionStart = 0
    @JvmField var keywordSelectionEnd = 0
    @JvmField val sessionState = AuthManager.getInstance()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageUtils.applySavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh launch takes the live generation, while a recreated activity keeps the saved
        // one, so a session change during recreation fails the check below.
        entryGeneration = if (savedInstanceState == null) {
            sessionState.currentGeneration()
        } else {
            savedInstanceState.getLong(STATE_ENTRY_GENERATION)
        }
        lastError = if (savedInstanceState == null) {
            DEFAULT_VALUE.toLong()
        } else {
            savedInstanceState.getLong(STATE_LAST_ERROR)
        }
        // Returning right after finish() skips setContentView, so the lateinit views and viewModel
        // are never set on this path; viewModel stays null and onResume does nothing.
        if (!sessionState.isLoggedIn() ||
            entryGeneration != sessionState.currentGeneration() ||
            savedInstanceState?.getBoolean(STATE_DELETION_COMPLETED) == true
        ) {
            finish()
            return
        }

        EdgeToEdgeHelper.prepare(this)
        setContentView(com.fenrivel.haloswan.R.layout.activity_account_other)
        EdgeToEdgeHelper.applyInsets(this)

        val toolbar = findViewById<Toolbar>(com.fenrivel.haloswan.R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(com.fenrivel.haloswan.R.string.account_other)
        toolbar.setNavigationOnClickListener(AccountOtherClickListener(this, DEFAULT_VALUE))
        deleteAccountButton = findViewById(com.fenrivel.haloswan.R.id.btnDeleteAccount)
        progressView = findViewById(com.fenrivel.haloswan.R.id.progressAccount)
        errorText = findViewById(com.fenrivel.haloswan.R.id.tvAccountError)

        val vm = ViewModelProvider(this)[SubscriptionViewModel::class.java]
        viewModel = vm
        vm.refresh(false)
        vm.applyCachedState.observe(this, AccountDeleteObserver(this))
        deleteAccountButton.setOnClickListener(AccountOtherClickListener(this, 1))
        // The flag is written only when onSaveInstanceState saw the dialog showing; text and
        // selection go into fields, and the dialog is reopened from a runnable posted to the
        // button, so it runs after onCreate returns.
        if (savedInstanceState?.getBoolean(STATE_KEYWORD_DIALOG_VISIBLE) == true) {
            keywordText = savedInstanceState.getString(STATE_KEYWORD_TEXT, "")
            keywordSelectionStart = savedInstanceState.getInt(STATE_KEYWORD_SELECTION_START)
            keywordSelectionEnd = savedInstanceState.getInt(STATE_KEYWORD_SELECTION_END)
            deleteAccountButton.post(AccountOtherRunnable(this, DEFAULT_VALUE))
        }
    }

    /**
     * The requestId is handed to the confirm listener, which receives the positive-button click.
     */
    fun showDeleteDialog(requestId: Long) {
        val builder = InputDialog(this, com.fenrivel.haloswan.R.style.HaloSwanTheme_Dialog_Danger)
        val input = AppCompatEditText(builder.context)
        input.setSingleLine(true)
        input.setHint(com.fenrivel.haloswan.R.string.profile_delete_input_hint)
        builder.setTitle(com.fenrivel.haloswan.R.string.profile_delete_confirm_title)
        val message = builder.context.getText(com.fenrivel.haloswan.R.string.profile_delete_input_msg)
        builder.message = message
        builder.setMessage(message)
        builder.setView(input)
        builder.setNegativeButton(android.R.string.cancel, null)
        builder.setPositiveButton(
            com.fenrivel.haloswan.R.string.profile_delete_account,
            AccountDeleteConfirmListener(this, requestId),
        )
        val created = builder.create()
        // Dialog and input are stored before show() so onSaveInstanceState can read the live text
        // and onDestroy can dismiss the window.
        dialog = created
        keywordInput = input
        created.setOnDismissListener(
            AccountKeywordDismissListener(this, input),
        )
        created.setOnShowListener(
            DialogShowListener(this, created, input, 1),
        )
        created.show()
    }

    override fun onResume() {
        super.onResume()
        // Skipped when viewModel is null (early finish in onCreate) or deletion has completed;
        // otherwise a session that is still valid refreshes the data and a changed or ended one
        // closes the screen.
        viewModel?.takeUnless { deletionCompleted }?.let {
            if (sessionState.isLoggedIn() &&
                entryGeneration == sessionState.currentGeneration()
            ) {
                it.refresh(false)
            } else {
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is written once the dialog is dismissed, so a closed dialog is not reopened
        // after recreation.
        keywordInput?.takeIf { dialog?.isShowing == true }?.let { input ->
            outState.putBoolean(STATE_KEYWORD_DIALOG_VISIBLE, true)
            outState.putString(STATE_KEYWORD_TEXT, input.text.toString())
            outState.putInt(STATE_KEYWORD_SELECTION_START, input.selectionStart)
            outState.putInt(STATE_KEYWORD_SELECTION_END, input.selectionEnd)
        }
        outState.putLong(STATE_ENTRY_GENERATION, entryGeneration)
        outState.putLong(STATE_LAST_ERROR, lastError)
        // A saved true value makes the recreated activity finish in onCreate before any view is
        // built.
        outState.putBoolean(STATE_DELETION_COMPLETED, deletionCompleted)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity.
        dialog?.dismiss()
        toast?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Zero serves as the starting generation and last error, and as the int argument to the
         * navigation listener and the restore runnable.
         */
        const val DEFAULT_VALUE = 0
        private const val STATE_KEYWORD_DIALOG_VISIBLE = "keyword_dialog_visible"
        private const val STATE_KEYWORD_TEXT = "keyword_dialog_text"
        private const val STATE_KEYWORD_SELECTION_START = "keyword_selection_start"
        private const val STATE_KEYWORD_SELECTION_END = "keyword_selection_end"
        private const val STATE_ENTRY_GENERATION = "entry_generation"
        private const val STATE_LAST_ERROR = "last_error"
        private const val STATE_DELETION_COMPLETED = "deletion_completed"
    }
}
