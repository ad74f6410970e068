package com.fenrivel.haloswan.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.rating.RatingPromptPolicy;

import app.rating.RatingPromptChecker;
import app.ui.handlers.ReportAdRunnable;

/**
 * The report of a connection: its location and duration (extras "report_location" and
 * "report_duration_ms"), an adaptive banner under them (ReportAdRunnable 0, none for paid access),
 * and, in screen state 4 (extra "report_state"), the rating prompt once the screen has focus
 * (ReportAdRunnable 1, which opens RateActivity when RatingPromptChecker allows it).
 */
public class ReportActivity extends BaseActivity {

    public static final int STATE_RATE = 4;
    /** The rate prompt waits this long after the screen got focus. */
    public static final long RATE_DELAY_MS = 1500L;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ReportAdRunnable adRunnable = new ReportAdRunnable(this, 0);
    public final ReportAdRunnable rateRunnable = new ReportAdRunnable(this, 1);

    public int screenState;
    public boolean stopped = true;
    public boolean resumed;
    public LinearLayout adContainer;
    public AdView adView;
    /** Set while a banner load is posted and not yet run, so only one is posted at a time. */
    public boolean adLoadPending;
    /** When the screen last became visible; a banner's callbacks count only for that start. */
    public long startTime;
    public TextView locationView;
    public TextView durationView;

    /**
     * True while the banner that a listener belongs to is still the screen's banner of its
     * current start.
     */
    public static boolean isCurrent(ReportActivity activity, long startTime, AdView adView) {
        return !activity.stopped && !activity.isFinishing() && !activity.isDestroyed()
                && activity.startTime == startTime && activity.adView == adView;
    }

    @Override
    public final void setLayout() {
        setContentView(R.layout.activity_report);
    }

    @Override
    public final void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.report_title);
        toolbar.setNavigationOnClickListener(view -> finish());
        adContainer = findViewById(R.id.layoutAdContainer);
        locationView = findViewById(R.id.tvReportLocation);
        durationView = findViewById(R.id.tvReportDuration);
    }

    @Override
    public final void initData() {
        screenState = getIntent().getIntExtra("report_state", 0);
        String location = getIntent().getStringExtra("report_location");
        long durationMs = getIntent().getLongExtra("report_duration_ms", 0L);
        locationView.setText(TextUtils.isEmpty(location) ? getString(R.string.report_unknown) : location);
        durationView.setText(DateUtils.formatElapsedTime(Math.max(0L, durationMs) / 1000L));
        if (screenState == STATE_RATE) {
            RatingPromptChecker.request(RatingPromptPolicy.Action.RATE, getClass().getSimpleName());
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        stopped = false;
        startTime = SystemClock.elapsedRealtime();
        if (!adLoadPending) {
            adLoadPending = true;
            // Posted on the container so it runs once the container has its width.
            adContainer.post(adRunnable);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        scheduleRatePrompt();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scheduleRatePrompt();
        }
    }

    public final void scheduleRatePrompt() {
        if (screenState != STATE_RATE) {
            return;
        }
        handler.removeCallbacks(rateRunnable);
        handler.postDelayed(rateRunnable, RATE_DELAY_MS);
    }

    @Override
    public final void onPause() {
        resumed = false;
        handler.removeCallbacks(rateRunnable);
        super.onPause();
    }

    @Override
    public final void onStop() {
        stopped = true;
        adContainer.removeCallbacks(adRunnable);
        adLoadPending = false;
        clearAd();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        clearAd();
        super.onDestroy();
    }

    /** Takes the banner out of the container and destroys it; its late callbacks are then ignored. */
    public final void clearAd() {
        AdView current = adView;
        if (current == null) {
            return;
        }
        adView = null;
        adContainer.removeView(current);
        current.destroy();
    }
}
