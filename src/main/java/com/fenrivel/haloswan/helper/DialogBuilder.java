/*
 * Collects the title, message, button texts, callbacks and style in public fields, then show()
 * inflates the account confirmation layout into an AlertDialog built from them. show() first asks
 * DialogFactory whether the context's Activity is still usable and returns null if it is not.
 * Clicks, showing and dismissal go to listener objects that each receive this builder, so the
 * fields should be set before show() is called. The view focused before showing, or anchorView, is
 * passed with the Activity to the dismiss listener.
 */
package com.fenrivel.haloswan.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.haloswan.R;

import app.base2.ExceptionLogger;
import app.server.DialogButtonListener;
import app.server.DialogDismissListener;
import app.server.DialogShowListener;
import ui.ExpiryCheck;
import app.server.ServerSelector;

/**
 * Builder for the account confirmation dialog.
 */
public  final class DialogBuilder {

    public final Context context;
    /**
     * Within show(), only DANGER changes anything: it gives the positive button the danger
     * background.
     */
    public final CommonDialog.Style style;

    public String title;
    public String message;

    public boolean showNegativeButton = false;

    /**
     * Whether back and a tap outside close the dialog.
     */
    public boolean cancelable = true;

    public String positiveText;
    public String negativeText;
    public ExpiryCheck expiryCheck;
    /**
     * Runs when the negative button is clicked, before the dialog is dismissed.
     */
    public Runnable clickCallback;

    public boolean alignMessageStart = false;

    /**
     * Passed to AlertDialog.Builder, whose themed context then inflates the layout.
     */
    public int themeResId = R.style.HaloSwanTheme_Dialog_Account;

    public Runnable onShowAction;
    public Runnable dismissCallback;
    /**
     * When set, the negative button takes focus once the dialog shows; otherwise the positive one.
     */
    public boolean focusInput = false;
    /**
     * When set, this view goes to the dismiss listener in place of the Activity's currently
     * focused view.
     */
    public View anchorView;

    public DialogBuilder(Context context, CommonDialog.Style style) {
        this.context = context;
        this.style = style;
    }

    // ------------------------------------------------------------------------
    // Setters
    // ------------------------------------------------------------------------

    public void setMessage(int stringResId) {
        // Resolves the resource at once; show() hides the message view if the result is empty.
        this.message = context.getString(stringResId);
    }

    public void  setPositiveButton(int stringResId, ExpiryCheck callback) {
        this.positiveText = context.getString(stringResId);
    
        this.expiryCheck = callback;
    }

    // ------------------------------------------------------------------------
    // Terminal: inflate + attach + show
    // ------------------------------------------------------------------------

    public AlertDialog show() {
        Context ctx = context;
        // Nothing is built when the Activity is finishing or destroyed, so callers must handle a
        // null return.
        if (!DialogFactory.isActivityAlive(ctx)) {
            return null;
        }

        // Inflating from the builder's context rather than ctx makes the layout pick up
        // themeResId.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, themeResId);

        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View root = inflater.inflate(R.layout.dialog_account_confirmation, null);

        TextView tvTitle = root.findViewById(R.id.tvAccountDialogTitle);
        TextView tvMessage = root.findViewById(R.id.tvAccountDialogMessage);
        TextView btnPositive = root.findViewById(R.id.btnAccountDialogPositive);
        TextView btnNegative = root.findViewById(R.id.btnAccountDialogNegative);

        tvTitle.setText(title);
        tvMessage.setText(message);

        // A null or empty title or message hides its view instead of leaving a blank gap.
        tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        tvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

        // View.TEXT_ALIGNMENT_VIEW_START = 5.
        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        tvMessage.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        // Missing button texts fall back to the platform OK and Cancel strings.
        btnPositive.setText(positiveText != null ? positiveText : ctx.getString(android.R.string.ok));
        btnNegative.setText(negativeText != null ? negativeText : ctx.getString(android.R.string.cancel));
        // A negative text set by the caller also asks for the negative button.
        boolean showNegative = showNegativeButton || negativeText != null;
        btnNegative.setVisibility(showNegative ? View.VISIBLE : View.GONE);

        if (!showNegative) {
            // Drop the start margin when only the positive button is shown.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btnPositive.getLayoutParams();
            lp.setMarginStart(0);
            btnPositive.setLayoutParams(lp);
        }

        if (style == CommonDialog.Style.DANGER) {
            btnPositive.setBackgroundResource(R.drawable.halo_bg_account_danger_button);
        }

        builder.setView(root);
        builder.setCancelable(cancelable);

        final AlertDialog dialog = builder.create();
        ServerSelector.applyDialogPanelFix(dialog);
        // Set after create() so a tap outside follows cancelable as well as the back key.
        dialog.setCanceledOnTouchOutside(cancelable);

        // One listener class serves both buttons, told apart by the last argument: 0 for positive,
        // 1 for negative.
        btnPositive.setOnClickListener(new DialogButtonListener(this, dialog, 0));
        btnNegative.setOnClickListener(new DialogButtonListener(this, dialog, 1));

        Activity activity = null;
        Context c = ctx;
        // Walks base contexts until an Activity turns up. It stops when the chain ends or a
        // wrapper returns itself, so for an application context activity stays null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                activity = (Activity) c;
                break;
            }
            Context next = ((ContextWrapper) c).getBaseContext();
            if (next == c) break;
            c = next;
        }

        // anchorView takes priority over the Activity's focused view; with neither, null is passed
        // on.
        View restoreFocusView = anchorView != null ? anchorView :
                (activity != null ? activity.getCurrentFocus() : null);

        dialog.setOnShowListener(new DialogShowListener(this, btnNegative, btnPositive, 0));

        dialog.setOnDismissListener(new DialogDismissListener(this, restoreFocusView, activity));

        // A failure in show() is logged and swallowed, and the unshown dialog is still returned.
        try {
            dialog.show();
            // Also start-aligns the platform message view if the dialog has one; the custom
            // layout's message is already aligned above.
            if (alignMessageStart) {
                TextView tvDialogMsg = dialog.findViewById(android.R.id.message);
                if (tvDialogMsg != null) {
                    tvDialogMsg.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }
            }
        } catch (Exception e) {
            e.toString();
            ExceptionLogger.logException(e);
        }
        return dialog;
    }
}
