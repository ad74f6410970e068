package offerstate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.PaymentActivity;
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter;
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferUiModel;

/**
 * The action button of the main screen's home offer (kind 0). A promotion opens the payment
 * screen, which loads the same offer (HomeOfferRepository, cached) and launches its purchase
 * (HomeOfferLauncher); a recovery opens the store's subscription page for the offer's product.
 */
public final class LinkVerifier implements View.OnClickListener {
    public final int kind;
    public final HomeOfferPresenter presenter;
    public final MainActivity activity;

    public LinkVerifier(int kind, HomeOfferPresenter presenter, MainActivity activity) {
        this.kind = kind;
        this.presenter = presenter;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        HomeOfferUiModel model = presenter.uiModel;
        // Only the offer on screen acts.
        if (presenter.closed || model == null || !presenter.isOfferAllowed()) {
            return;
        }
        com.bumptech.glide.c_2.n("home_offer_clicked", model, null);
        if (model.kind == HomeOfferUiModel.Kind.RECOVERY) {
            // The recovery's product id is in message (HomeOfferUiModel.fromModel).
            Uri uri = new Uri.Builder().scheme("https").authority("play.google.com")
                    .path("/store/account/subscriptions").appendQueryParameter("sku", model.message)
                    .appendQueryParameter("package", activity.getPackageName()).build();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
                // Without a browser or store there is nothing to open.
            }
            return;
        }
        PaymentActivity.start(activity);
    }
}
