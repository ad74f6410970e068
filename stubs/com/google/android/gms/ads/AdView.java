// Stand-in for Google Mobile Ads (not served here): a banner view. loadAd fills it with a placeholder ("Test ad") and reports loaded on the main
// thread; the impression is reported once the loaded banner is attached to a window; a tap reports clicked,
// opened and closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.internal.PlaceholderAds;

public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loaded;
    private boolean impressionReported;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        final LoadAdError error = PlaceholderAds.checkRequest(getContext(), adUnitId);
        PlaceholderAds.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (error != null) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(error);
                    }
                    return;
                }
                showPlaceholder();
                loaded = true;
                impressionReported = false;
                if (listener != null) {
                    listener.onAdLoaded();
                }
                reportImpressionIfShown();
            }
        });
    }

    /** Detaches the placeholder; the banner reports nothing more. */
    public void destroy() {
        adListener = null;
        loaded = false;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpressionIfShown();
    }

    private void showPlaceholder() {
        removeAllViews();
        TextView ad = new TextView(getContext());
        ad.setText("Test ad");
        ad.setGravity(Gravity.CENTER);
        // A tap reports clicked, opened and closed at once here, whereas the SDK opens the ad's
        // page and reports closed only when the user returns to the app.
        ad.setOnClickListener(v -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdClicked();
                listener.onAdOpened();
                listener.onAdClosed();
            }
        });
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (adSize.getWidth() * density);
        int height = (int) (adSize.getHeight() * density);
        addView(ad, new FrameLayout.LayoutParams(width, height));
    }

    private void reportImpressionIfShown() {
        if (loaded && !impressionReported && isAttachedToWindow()) {
            impressionReported = true;
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdImpression();
            }
        }
    }
}
