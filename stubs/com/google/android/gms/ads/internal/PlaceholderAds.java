// Stand-in for Google Mobile Ads (not served here): the shared part of the placeholder ads. A load is answered on the main thread: it fails with
// an invalid-request error for an empty ad unit id and with a network error while no network is connected, else
// it fills a placeholder. A full-screen ad shows as a full-screen dialog ("Test ad", a Close button) over the
// given activity and reports shown, impression, paid (zero), clicked (tap on the ad) and dismissed (Close or back).
package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import java.util.UUID;
import java.util.function.Function;

public final class PlaceholderAds {
    public static final String DOMAIN = "com.google.android.gms.ads";
    static final int ERROR_INVALID_REQUEST = 1;
    static final int ERROR_NETWORK = 2;
    static final int ERROR_AD_REUSED = 1;
    static final int ERROR_NO_ACTIVITY = 4;

    private PlaceholderAds() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Null when a request for this ad unit can be filled now, else the error it fails with. */
    public static LoadAdError checkRequest(Context context, String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new LoadAdError(ERROR_INVALID_REQUEST, "Invalid request: the ad unit id is empty.", DOMAIN);
        }
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new LoadAdError(ERROR_NETWORK, "Network error: no network is connected.", DOMAIN);
        }
        return null;
    }

    public static ResponseInfo newResponseInfo() {
        return new ResponseInfo(UUID.randomUUID().toString(), null);
    }

    /** Answers a full-screen ad load on the main thread, with the ad that make builds from the response. */
    public static <T> void load(Context context, String adUnitId, final AdLoadCallback<T> callback,
            final Function<ResponseInfo, T> make) {
        final LoadAdError error = checkRequest(context, adUnitId);
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onAdFailedToLoad(error);
                } else {
                    callback.onAdLoaded(make.apply(newResponseInfo()));
                }
            }
        });
    }

    /** One loaded full-screen ad: its callbacks and whether it has been shown (an ad shows once). */
    public static final class FullScreen {
        public final String adUnitId;
        public FullScreenContentCallback callback;
        public OnPaidEventListener paidListener;
        private boolean shown;

        public FullScreen(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /** onDismiss, if not null, runs when the ad is closed, before the dismissal is reported. */
        public void show(Activity activity, final Runnable onDismiss) {
            final FullScreenContentCallback cb = callback;
            final AdError error;
            if (shown) {
                error = new AdError(ERROR_AD_REUSED, "The ad has already been shown.", DOMAIN);
            } else if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                error = new AdError(ERROR_NO_ACTIVITY, "The activity to show the ad in is gone.", DOMAIN);
            } else {
                error = null;
            }
            if (error != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.onAdFailedToShowFullScreenContent(error);
                        }
                    }
                });
                return;
            }
            shown = true;
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            TextView ad = new TextView(activity);
            ad.setText("Test ad");
            ad.setGravity(Gravity.CENTER);
            ad.setOnClickListener(v -> {
                if (cb != null) {
                    cb.onAdClicked();
                }
            });
            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(v -> dialog.dismiss());
            layout.addView(ad, new LinearLayout.LayoutParams(-1, 0, 1f));
            layout.addView(close, new LinearLayout.LayoutParams(-2, -2));
            dialog.setContentView(layout);
            dialog.setCancelable(true);
            dialog.setOnDismissListener(d -> {
                if (onDismiss != null) {
                    onDismiss.run();
                }
                if (cb != null) {
                    cb.onAdDismissedFullScreenContent();
                }
            });
            dialog.show();
            final OnPaidEventListener paid = paidListener;
            post(new Runnable() {
                @Override
                public void run() {
                    if (cb != null) {
                        cb.onAdShowedFullScreenContent();
                        cb.onAdImpression();
                    }
                    if (paid != null) {
                        // A placeholder earns nothing.
                        paid.onPaidEvent(new AdValue(AdValue.PrecisionType.PRECISE, "USD", 0L));
                    }
                }
            });
        }
    }
}
