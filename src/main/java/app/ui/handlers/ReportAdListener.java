/*
 * Shows or hides a report screen's banner container when one banner's load finishes. Each listener
 * keeps the activity, the banner it was attached to, and the activity's start time from when that
 * banner was made. Both outcome callbacks first pass these three to ReportActivity.isCurrent and
 * drop the event when it answers false. The other callbacks only pass the event on to AdListener.
 */
package app.ui.handlers;

import android.view.View;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.fenrivel.haloswan.ui.ReportActivity;


public final class ReportAdListener extends AdListener {
    public final ReportActivity activity;
    /**
     * Copied from the activity when the banner was built; it is only compared later, never
     * updated.
     */
    public final long startTime;
    public final AdView adView;

    public ReportAdListener(ReportActivity reportActivity, long startTimeValue, AdView adViewInstance) {
        super();
        activity = reportActivity;
        startTime = startTimeValue;
        adView = adViewInstance;
    }

    @Override
    public final void onAdClicked() {
        super.onAdClicked();
    }

    @Override
    public final void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdErrorExtracted) {
        super.onAdFailedToLoad(loadAdErrorExtracted);
        long startTimeRef = startTime;
        AdView adViewRef = adView;
        ReportActivity reportActivityRef = activity;
        // ignore callbacks of a banner that has been replaced meanwhile
        if (!ReportActivity.isCurrent(reportActivityRef, startTimeRef, adViewRef)) {
            return;
        }
        loadAdErrorExtracted.toString();
        // A failed load hides the container with GONE, so it takes no layout space.
        reportActivityRef.adContainer.setVisibility(View.GONE);
    }

    @Override
    public final void onAdImpression() {
        super.onAdImpression();
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        long startTimeRef = startTime;
        AdView adViewRef = adView;
        ReportActivity reportActivityRef = activity;
        if (!ReportActivity.isCurrent(reportActivityRef, startTimeRef, adViewRef)) {
            return;
        }
        // The container stays INVISIBLE while the banner loads and becomes visible only here.
        reportActivityRef.adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAdOpened() {
        super.onAdOpened();
    }
}
