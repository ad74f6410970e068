/*
 * Runs one of two deferred ReportActivity steps, chosen by id. Id 0 builds and loads an inline
 * adaptive banner sized to the free width of the ad container. It removes the banner instead when
 * the screen is stopped, finishing or destroyed, or when the user has paid access. Any other id
 * opens the rating screen, but only when the activity is resumed and focused, its screen state is
 * 4, and the rating policy allows a prompt.
 */
package app.ui.handlers;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.RateActivity;
import com.fenrivel.haloswan.ui.ReportActivity;
import com.fenrivel.haloswan.ui.rating.RatingPromptPolicy;

import app.base2.ExceptionLogger;
import app.rating.RatingPromptChecker;
import app.teltetor.VpnManager;

public final class ReportAdRunnable implements Runnable {
    public final int actionId;
    public final ReportActivity activity;

    public ReportAdRunnable(ReportActivity activity, int i) {
        this.actionId = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int uiState;
        int i = this.actionId;
        ReportActivity reportActivity = this.activity;
        switch (i) {
        case 0: {
            // Cleared first, so the pending flag is reset on every path, including the early
            // return.
            reportActivity.adLoadPending = false;
            if (!reportActivity.stopped && !reportActivity.isFinishing() && !reportActivity.isDestroyed() && !VpnManager.getInstance().isPaidAccess()) {
                DisplayMetrics metrics = reportActivity.getResources().getDisplayMetrics();
                int width = reportActivity.adContainer.getWidth();
                // free width of the container in dp
                int adWidth = (int) Math.floor((width -
                         reportActivity.adContainer.getPaddingLeft() -
                         reportActivity.adContainer.getPaddingRight()) / metrics.density);
                // Example: a 1080 px container with 24 px padding on each side at density 2.75
                // gives floor(1032 / 2.75) = floor(375.27) = 375 dp. A container that is not yet
                // laid out has width 0 and takes this branch, which hides it.
                if (adWidth <= 0) {
                    uiState = ExceptionLogger.DEFAULT_LEVEL;
                    reportActivity.adContainer.setVisibility(View.GONE);
                    return;
                }
                uiState = ExceptionLogger.DEFAULT_LEVEL;
                // The old banner is cleared before the new AdView and its listener take the
                // current startTime, so later callbacks can be matched to this banner.
                reportActivity.clearAd();
                long j = reportActivity.startTime;
                AdView adViewExtracted = new AdView(reportActivity);
                reportActivity.adView = adViewExtracted;
                adViewExtracted.setAdListener(new ReportAdListener(reportActivity, j, adViewExtracted));
                // Uses the dp width from above, with a maximum height of 200 dp.
                AdSize adSize = AdSize.getInlineAdaptiveBannerAdSize(adWidth, 200);
                reportActivity.adView.setAdSize(adSize);
                SwanApplication.getInstance().getClass();
                reportActivity.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                reportActivity.adContainer.removeAllViews();
                // -2 is wrap_content. The container is then kept INVISIBLE until ReportAdListener
                // sees the load finish.
                reportActivity.adContainer.addView(reportActivity.adView, new LinearLayout.LayoutParams(-2, -2));
                reportActivity.adContainer.setVisibility(View.INVISIBLE);
                AdRequest adRequestExtracted = new AdRequest.Builder()
                        .build();
                reportActivity.adView.loadAd(adRequestExtracted);
                
            } else {
                reportActivity.clearAd();
            }
            return;
        }
        default: {
            // If any condition fails, the switch breaks out without opening RateActivity.
            if (reportActivity.stopped || reportActivity.isFinishing() || !reportActivity.resumed || !reportActivity.hasWindowFocus() || reportActivity.screenState != 4 || !RatingPromptChecker.shouldPrompt(reportActivity, RatingPromptPolicy.Action.RATE)) {
                break;
            }
            reportActivity.startActivity(new Intent(reportActivity, RateActivity.class));
            return;
        }
        }
    }
}
