package com.fenrivel.haloswan.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;

import app.rating.RatingPromptChecker;

/**
 * The rating prompt that ReportActivity opens: "Rate now" opens the app's store page, "Later" just
 * closes. Either way the prompt is over when the screen goes (RatingPromptChecker.finishPrompt).
 */
public class RateActivity extends BaseActivity {

    public View rateButton;
    public View laterButton;
    /** Set once the store page was opened, so the prompt is not shown again. */
    public boolean rated;

    @Override
    public final void setLayout() {
        setContentView(R.layout.activity_rate);
    }

    @Override
    public final void initViews() {
        rateButton = findViewById(R.id.btnRate);
        laterButton = findViewById(R.id.btnRateLater);
    }

    @Override
    public final void bindListeners() {
        rateButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRate) {
            rated = true;
            // The store app when there is one, else the store's web page.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (ActivityNotFoundException ignored) {
                    // Nothing can show the store page: the prompt still counts as answered.
                }
            }
            finish();
        } else if (v.getId() == R.id.btnRateLater) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        RatingPromptChecker.finishPrompt(this, rated);
        super.onDestroy();
    }
}
