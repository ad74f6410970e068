/*
 * Shows the subscription plans and drives purchase, restore and sign-in through
 * SubscriptionViewModel2, whose stateLiveData is observed through PaymentCallbacks. applyState
 * draws the whole page from one SubscriptionState, and then opens the feedback or preflight dialog
 * that the state carries. Clicks go to PaymentClickListener objects told apart by a number, and
 * dialog buttons go to listeners that carry the feedback or preflight result they answer.
 * shownFeedback and shownPreflight remember what has already been shown, so drawing the same state
 * again does not reopen a dialog. At most one dialog is held at a time; showDialog replaces it and
 * onDestroy dismisses it.
 */
package com.fenrivel.haloswan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;
import com.fenrivel.haloswan.pay.SubscriptionFeedbackState;
import com.fenrivel.haloswan.pay.TierResolver;
import com.fenrivel.haloswan.ui.auth.JalsaNoActivity;
import com.fenrivel.haloswan.views.SubscriptionPlanOption;

import app.billing.PreflightResult;
import app.core.FeedbackState;
import app.ui.click.OverflowMenuClickListener;
import app.ui.handlers.PaymentCallbacks;
import app.ui.handlers.PaymentCancelDispatcher;
import app.ui.handlers.PaymentCancelListener;
import app.ui.handlers.PaymentClickListener;
import app.ui.handlers.PaymentConfirmClickListener;
import app.ui.handlers.PaymentDialogClickListener;
import app.ui.handlers.PaymentDismissListener;
import app.ui.handlers.PaymentPreflightClickListener;
import app.ui.handlers.SubscriptionState;
import app.ui.handlers.SubscriptionViewModel2;

/** The plans screen: the catalogue, the purchase with its preflight, restore, and the policy and terms links. */
public final class PaymentActivity extends AppCompatActivity {
    /** Touched by the handlers before they act on the screen; the screen keeps no state in it. */
    public static int SCREEN_STATE;

    /**
     * Obtained from ViewModelProvider, so it outlives a configuration change of the activity.
     */
    public SubscriptionViewModel2 viewModel;
    /** Index of the chosen plan option (0 month, 1 year); the year plan is the default. */
    public int selectedPlan = 1;
    /** View id of the chosen plan option, read by the buy button. */
    public int selectedPlanId = R.id.subscriptionYear;

    public SubscriptionPlanOption[] planOptions;
    /**
     * Indexed in the same order as planOptions, month then year, and selectedPlan picks from both
     * arrays.
     */
    public final TierResolver.Tier[] planTiers = {TierResolver.Tier.MONTH, TierResolver.Tier.YEAR};
    public TextView statusView;
    public ProgressBar progressView;
    public Button subscribeButton;
    public Button restoreButton;
    public Button retryButton;
    public Button homeOfferButton;
    /** The feedback and the preflight result already shown, so that each dialog opens once. */
    public FeedbackState shownFeedback;
    public PreflightResult shownPreflight;
    /**
     * The one open dialog; showDialog dismisses it before opening the next.
     */
    public AlertDialog dialog;

    /**
     * Registered as a field, so the registration happens before the activity starts, as the
     * activity result API requires.
     */
    public final ActivityResultLauncher<Intent> signInLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PaymentCallbacks(this));

    public static void start(Context context) {
        Intent intent = new Intent(context, PaymentActivity.class);
        // A context that is not an activity has no task to start into, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        statusView = findViewById(R.id.tvPaymentStatus);
        progressView = findViewById(R.id.progressPayment);
        subscribeButton = findViewById(R.id.btnSubscribe);
        restoreButton = findViewById(R.id.btnRestore);
        retryButton = findViewById(R.id.btnRetry);
        homeOfferButton = findViewById(R.id.btnHomeOffer);
        // Month then year, the same order as names and planTiers, so index i refers to the same
        // plan in all three arrays.
        planOptions = new SubscriptionPlanOption[]{findViewById(R.id.subscriptionMonth), findViewById(R.id.subscriptionYear)};
        int[] names = {R.string.subscription_plan_month, R.string.subscription_plan_year};
        for (int i = 0; i < planOptions.length; i++) {
            planOptions[i].nameView.setText(names[i]);
            planOptions[i].description = getString(names[i]);
            // Each option's listener carries its index i, the index used for selectedPlan and
            // planTiers.
            planOptions[i].setOnClickListener(new OverflowMenuClickListener(this, planOptions[i], i, 1));
        }
        findViewById(R.id.tvPrivacyPolicy).setOnClickListener(new PaymentClickListener(this, 0));
        findViewById(R.id.paymentClose).setOnClickListener(new PaymentClickListener(this, 1));
        // The number given to each PaymentClickListener selects the action that it runs.
        subscribeButton.setOnClickListener(new PaymentClickListener(this, 2));
        restoreButton.setOnClickListener(new PaymentClickListener(this, 3));
        retryButton.setOnClickListener(new PaymentClickListener(this, 5));
        homeOfferButton.setOnClickListener(new PaymentClickListener(this, 6));
        findViewById(R.id.tvTermsOfUse).setOnClickListener(new PaymentClickListener(this, 7));

        viewModel = new ViewModelProvider(this).get(SubscriptionViewModel2.class);
        viewModel.stateLiveData.observe(this, new PaymentCallbacks(this));
        // The home offer is loaded when the screen is created, after the observer is in place so
        // its states are drawn.
        viewModel.loadHomeOffer(false);
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /** Renders one state of the page: plans and prices, the status line, the buttons, then a pending feedback or preflight dialog. */
    public final void applyState(SubscriptionState state) {
        // A null state is skipped, which leaves the page as it was last drawn.
        if (state == null) {
            return;
        }
        // While an action runs, the options, subscribe, restore, retry and home-offer controls are
        // all disabled or hidden.
        boolean busy = state.hasAction;
        for (int i = 0; i < planOptions.length; i++) {
            SubscriptionPlanOption option = planOptions[i];
            TierResolver.Tier tier = planTiers[i];
            String price = (String) state.formattedPrices.get(tier);
            // A tier with no formatted price shows an empty amount and hides it.
            option.amountView.setText(price == null ? "" : price);
            option.amountView.setVisibility(price == null ? View.GONE : View.VISIBLE);
            // An option is enabled only when it has an offer. A year plan without an offer is
            // disabled but can still show as checked.
            option.setEnabled(!busy && state.offers.containsKey(tier));
            option.setChecked(i == selectedPlan);
            option.updateDescription();
        }
        // Keeps the view id in step with the index, for example index 1 gives the subscriptionYear
        // id.
        selectedPlanId = planOptions[selectedPlan].getId();
        // The active record's target takes precedence over statusMessage, and a null text shows as
        // empty.
        String status = state.activeRecord != null ? (String) state.activeRecord.getTarget() : state.statusMessage;
        statusView.setText(status == null ? "" : status);
        // The spinner stays hidden while feedback is pending, even while an action is busy, so the
        // dialog is not drawn over it.
        progressView.setVisibility(busy && state.feedback == null ? View.VISIBLE : View.GONE);
        // The buy button needs the chosen tier to have an offer, as well as no running action.
        subscribeButton.setEnabled(!busy && state.offers.containsKey(planTiers[selectedPlan]));
        restoreButton.setEnabled(!busy);
        retryButton.setVisibility(!busy && state.errorShown ? View.VISIBLE : View.GONE);
        // The home-offer button needs a non-empty offer key.
        homeOfferButton.setVisibility(!busy && state.offerKey != null && !state.offerKey.isEmpty() ? View.VISIBLE : View.GONE);
        // When a state carries both, the feedback is shown and the preflight waits for a later
        // state.
        if (state.feedback != null) {
            showFeedback(state.feedback);
        } else if (state.preflightCheck != null) {
            handlePreflightResult(state.preflightCheck, false);
        }
    }

    /** Shows the end of a purchase or restore once; its buttons consume it. */
    public final void showFeedback(FeedbackState feedback) {
        // The comparison is by identity: the same object is skipped, while an equal but new object
        // opens the dialog again.
        if (feedback == shownFeedback) {
            return;
        }
        shownFeedback = feedback;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setOnCancelListener(new PaymentCancelListener(this, feedback));
        // Only an ownership conflict uses the message text of the feedback.
        if (feedback.reason == SubscriptionFeedbackState.Kind.OWNERSHIP_CONFLICT) {
            builder.setMessage((String) feedback.message)
                    .setPositiveButton(R.string.payment_ok, new PaymentDialogClickListener(this, feedback, 0));
            // Signed out, the owner's account can be signed in to from here.
            if (!feedback.submitted) {
                builder.setNeutralButton(R.string.payment_sign_in, new PaymentDialogClickListener(this, feedback, 2));
            }
        } else {
            // Every other kind is treated as a success, showing restore text for RESTORE_SUCCESS
            // and purchase text otherwise.
            builder.setMessage(feedback.reason == SubscriptionFeedbackState.Kind.RESTORE_SUCCESS
                            ? R.string.pay_restore_purchase_success : R.string.pay_purchase_success)
                    .setPositiveButton(R.string.payment_ok, new PaymentConfirmClickListener(this, feedback, true, 0));
        }
        showDialog(builder);
    }

    /**
     * Acts on a preflight result: ALLOW (or a confirmed replacement) goes on to the purchase, the
     * sign-in and confirmation decisions ask first, anything else ends with the check-failed error.
     */
    public final void handlePreflightResult(PreflightResult result, boolean confirmed) {
        // A confirmed call skips the repeat check, so the continue button can act on the same
        // result that is already stored.
        if (!confirmed && result == shownPreflight) {
            return;
        }
        shownPreflight = result;
        PurchasePreflightPolicy.Decision decision = result.decision;
        // An allowed result, or one confirmed from a dialog, goes on to the view model with no
        // dialog.
        if (confirmed || decision == PurchasePreflightPolicy.Decision.ALLOW) {
            viewModel.onPreflightResult(this, result, confirmed);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (decision) {
            case REQUIRE_SIGN_IN:
                builder.setMessage(R.string.payment_preflight_sign_in)
                        .setPositiveButton(R.string.payment_sign_in, new PaymentPreflightClickListener(this, result, 0))
                        .setNegativeButton(R.string.payment_cancel, new PaymentDismissListener(this, 0))
                        .setOnCancelListener(new PaymentCancelDispatcher(this, 0));
                break;
            case CONFIRM_ANONYMOUS:
                builder.setMessage(R.string.payment_preflight_anonymous)
                        .setPositiveButton(R.string.payment_continue, new PaymentPreflightClickListener(this, result, 1))
                        .setNeutralButton(R.string.payment_sign_in, new PaymentPreflightClickListener(this, result, 2))
                        .setNegativeButton(R.string.payment_cancel, new PaymentDismissListener(this, 1))
                        .setOnCancelListener(new PaymentCancelDispatcher(this, 1));
                break;
            case CONFIRM_OTHER_OWNER:
                builder.setMessage(R.string.payment_preflight_other_owner)
                        .setPositiveButton(R.string.payment_continue, new PaymentConfirmClickListener(this, result, true, 1))
                        .setNegativeButton(R.string.payment_cancel, new PaymentDismissListener(this, 1))
                        .setOnCancelListener(new PaymentCancelDispatcher(this, 2));
                break;
            default:
                // The result is passed on unconfirmed, and no dialog opens.
                viewModel.onPreflightResult(this, result, false);
                return;
        }
        showDialog(builder);
    }

    /**
     * Opens the sign-in screen; the tier is bought after a successful sign-in (a null tier only
     * reloads the plans), or the home offer is loaded again when the flow was a home offer.
     */
    public final void onTierSelected(TierResolver.Tier tier) {
        // The tier is stored before the sign-in screen starts. tierFlag copies the home-offer flag
        // as it stands before resetFlow runs.
        viewModel.pendingTier = tier;
        viewModel.tierFlag = viewModel.replacingHomeOffer;
        viewModel.resetFlow();
        signInLauncher.launch(new Intent(this, JalsaNoActivity.class));
    }

    public final void showDialog(AlertDialog.Builder builder) {
        // The previous dialog is dismissed first, so only the newest one stays open and is the one
        // that onDestroy dismisses.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.show();
    }
}
