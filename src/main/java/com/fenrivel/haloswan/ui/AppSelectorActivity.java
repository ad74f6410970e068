package com.fenrivel.haloswan.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.model.AppProxySelectionDraft;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.async.MultiTaskCallable;
import app.dispatch5.TaskDispatcher;
import app.location.AppSelectorAdapter;
import app.teltetor.AppSelectorStore;
import app.teltetor.ListUpdateConsumer;
import app.ui.handlers.BaseActivityHolder;

/**
 * Split tunnelling: the mode (0 all apps use the VPN, 1 the chosen apps bypass it, 2 only the
 * chosen apps use it) and, for modes 1 and 2, the installed apps to choose from (torrent clients
 * and apps without internet access left out). Every change is saved at once in AppSelectorStore
 * and its settings, which the VPN reads at its next connect.
 */
public class AppSelectorActivity extends BaseActivity {

    /** One worker scans the installed apps; catalogLoading keeps it to one scan at a time. */
    public static final ExecutorService APP_LOADER = Executors.newSingleThreadExecutor();
    public static boolean catalogLoading;

    public boolean loading;
    public boolean loadFailed;
    /** The mode and the chosen packages being edited; the adapter toggles its packages. */
    public AppProxySelectionDraft modeSelector;
    public AppSelectorAdapter adapter;
    public BaseActivityHolder holder;
    public RadioGroup modeGroup;
    public ProgressBar loadingView;
    public TextView messageView;
    public RecyclerView appList;

    /**
     * Scans the installed apps on the worker (MultiTaskCallable 8); ListUpdateConsumer hands the
     * list (0), or the failure (1), to the store's listeners on the main thread.
     */
    public static void loadApps(final AppSelectorStore store) {
        if (catalogLoading) {
            return;
        }
        catalogLoading = true;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        APP_LOADER.execute(() -> {
            Object result;
            int caseId;
            try {
                result = new MultiTaskCallable(store, 8).call();
                caseId = 0;
            } catch (Exception e) {
                result = e;
                caseId = 1;
            }
            final Object delivered = result;
            final int deliveredCase = caseId;
            mainHandler.post(() -> {
                catalogLoading = false;
                new ListUpdateConsumer(store, deliveredCase).accept(delivered);
            });
        });
    }

    public static int modeOf(int checkedId) {
        if (checkedId == R.id.rbModeExclude) {
            return 1;
        }
        if (checkedId == R.id.rbModeOnly) {
            return 2;
        }
        return 0;
    }

    public static int buttonOf(int mode) {
        return mode == 1 ? R.id.rbModeExclude : mode == 2 ? R.id.rbModeOnly : R.id.rbModeAll;
    }

    @Override
    public final void setLayout() {
        setContentView(R.layout.activity_app_selector);
    }

    @Override
    public final void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_selector_title);
        toolbar.setNavigationOnClickListener(view -> finish());
        modeGroup = findViewById(R.id.rgAppMode);
        loadingView = findViewById(R.id.pbAppsLoading);
        messageView = findViewById(R.id.tvAppsMessage);
        appList = findViewById(R.id.rvApps);
    }

    @Override
    public final void setupRecyclerView() {
        appList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public final void initData() {
        AppSelectorStore store = AppSelectorStore.getInstance();
        store.init(getApplicationContext());
        synchronized (store) {
            modeSelector = new AppProxySelectionDraft(store.selectMode, store.selectors);
        }
        adapter = new AppSelectorAdapter(this, modeSelector);
        // A tapped app is saved right away, as a mode change is.
        adapter.listener = new TaskDispatcher(this, 27);
        appList.setAdapter(adapter);

        modeGroup.check(buttonOf(modeSelector.getMode()));
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            modeSelector.setMode(modeOf(checkedId));
            applyMode(modeSelector.getMode());
        });

        holder = new BaseActivityHolder(this, 1);
        store.listeners.add(holder);
        if (store.apps.isEmpty()) {
            loading = true;
            loadApps(store);
        } else {
            refreshApps();
        }
        showApps(modeSelector.getMode());
    }

    @Override
    public void onDestroy() {
        AppSelectorStore.getInstance().listeners.remove(holder);
        super.onDestroy();
    }

    /** Puts the store's loaded apps into the list. */
    public final void refreshApps() {
        adapter.items = new ArrayList(AppSelectorStore.getInstance().apps);
        adapter.notifyDataSetChanged();
    }

    /**
     * Mode 0 needs no list. Otherwise the list shows once loaded; while loading a spinner shows,
     * after a failure or with no apps a message.
     */
    public final void showApps(int mode) {
        boolean choosing = mode != 0;
        loadingView.setVisibility(choosing && loading ? View.VISIBLE : View.GONE);
        int message = 0;
        if (!choosing) {
            message = R.string.app_selector_all_apps;
        } else if (!loading && loadFailed) {
            message = R.string.app_selector_load_failed;
        } else if (!loading && adapter.items.isEmpty()) {
            message = R.string.app_selector_no_apps;
        }
        messageView.setVisibility(message != 0 ? View.VISIBLE : View.GONE);
        if (message != 0) {
            messageView.setText(message);
        }
        appList.setVisibility(choosing && !loading && !loadFailed ? View.VISIBLE : View.GONE);
    }

    /**
     * Saves the mode and the chosen packages in the store (read by the VPN at its next connect)
     * and in settingsPrefs (read by the store at the next start).
     */
    public final void applyMode(int mode) {
        AppSelectorStore store = AppSelectorStore.getInstance();
        SortedSet<String> packages = modeSelector.getSelectedPackages();
        synchronized (store) {
            store.selectMode = mode;
            store.selectors = packages;
        }
        getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE).edit()
                .putInt("settings_app_select_handle", mode)
                .putString("settings_app_selectors", TextUtils.join(" ", packages))
                .apply();
        showApps(mode);
    }
}
