package com.fenrivel.haloswan.ui;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.model.SelectedApplicationItem;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import app.auth.AuthManager;
import app.pendinglink.SubscriptionCache;
import app.teltetor.AppSelectorStore;
import app.ui.handlers.AboutResultCallback;
import app.ui.handlers.BaseActivityHolder;
import app.ui.handlers.SubscriptionState;

/**
 * About the app: its version, the subscription state of this device (the premium label and a
 * status line, from the device's subscriptions: AboutResultCallback, then DispatchTask 1) and a
 * line on split tunnelling (how many apps are chosen, counted among the installed apps once
 * AppSelectorStore has loaded them: onAppsLoaded).
 */
public class AboutActivity extends BaseActivity {

    public static final int SCREEN_STATE;
    public static final int STATE_VERSION;
    public static final int DEFAULT_STATE;

    static {
        SCREEN_STATE = 0;
        STATE_VERSION = 0;
        DEFAULT_STATE = 0;
    }

    /** Advanced by each subscription request; DispatchTask 1 applies only the latest answer. */
    public long premiumRequestId;
    public TextView versionView;
    public TextView premiumActionView;
    public TextView subscriptionStatusView;
    public TextView appsSummaryView;
    public BaseActivityHolder appsHolder;

    @Override
    public final void setLayout() {
        setContentView(R.layout.activity_about);
    }

    @Override
    public final void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.about_title);
        toolbar.setNavigationOnClickListener(view -> finish());
        versionView = findViewById(R.id.tvVersion);
        premiumActionView = findViewById(R.id.tvPremiumAction);
        subscriptionStatusView = findViewById(R.id.tvSubscriptionStatus);
        appsSummaryView = findViewById(R.id.tvAppsSummary);
    }

    @Override
    public final void initData() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        versionView.setText(getString(R.string.about_version, version == null ? "" : version));

        // Until the device's subscriptions arrive the label follows the account alone.
        AuthManager authManager = AuthManager.getInstance();
        premiumActionView.setText(authManager.isFreeTier() ? R.string.profile_manage_subscription : R.string.halo_get_premium);
        subscriptionStatusView.setVisibility(View.GONE);

        AppSelectorStore store = AppSelectorStore.getInstance();
        store.init(getApplicationContext());
        appsHolder = new BaseActivityHolder(this, 0);
        store.listeners.add(appsHolder);
        int mode;
        synchronized (store) {
            mode = store.selectMode;
        }
        // The installed apps are only needed to count the chosen ones.
        if (mode != 0 && store.apps.isEmpty()) {
            AppSelectorActivity.loadApps(store);
        }
        onAppsLoaded();
    }

    @Override
    public final void onResume() {
        super.onResume();
        requestSubscriptions();
    }

    @Override
    public void onDestroy() {
        AppSelectorStore.getInstance().listeners.remove(appsHolder);
        super.onDestroy();
    }

    /** Asks for the device's subscriptions; an answer to an older request is dropped. */
    public final void requestSubscriptions() {
        AuthManager authManager = AuthManager.getInstance();
        premiumRequestId++;
        SubscriptionCache.getInstance().enqueueListener(
                new AboutResultCallback(this, premiumRequestId, authManager.currentGeneration(), authManager));
    }

    /**
     * The split-tunnelling line: all apps use the VPN (mode 0), or how many chosen apps bypass it
     * (1) or alone use it (2). Once the installed apps are loaded only installed ones count.
     */
    public final void onAppsLoaded() {
        AppSelectorStore store = AppSelectorStore.getInstance();
        int mode;
        SortedSet chosen;
        synchronized (store) {
            mode = store.selectMode;
            chosen = new TreeSet(store.selectors);
        }
        List apps = store.apps;
        int count = 0;
        if (apps.isEmpty()) {
            count = chosen.size();
        } else {
            for (Object app : apps) {
                if (chosen.contains(((SelectedApplicationItem) app).packageName)) {
                    count++;
                }
            }
        }
        if (mode == 1) {
            appsSummaryView.setText(getResources().getQuantityString(R.plurals.about_apps_bypass, count, count));
        } else if (mode == 2) {
            appsSummaryView.setText(getResources().getQuantityString(R.plurals.about_apps_only, count, count));
        } else {
            appsSummaryView.setText(R.string.app_selector_all_apps);
        }
    }

    /**
     * The payment flow's state: its status message, when it has one, takes the status line.
     */
    public final void showSubscriptionState(SubscriptionState state) {
        if (state == null || TextUtils.isEmpty(state.statusMessage)) {
            return;
        }
        subscriptionStatusView.setText(state.statusMessage);
        subscriptionStatusView.setVisibility(View.VISIBLE);
    }
}
