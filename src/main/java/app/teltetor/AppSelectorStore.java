/*
 * Holds the process-wide split-tunnel app selection. It is a lazily created singleton that loads
 * the select mode and the set of selected entries from shared preferences once. It also keeps the
 * loaded app list and the listeners told about list updates. Until init runs, apps is an empty
 * list and selectors an empty set, so saved settings are seen only after init.
 */
package app.teltetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The split-tunnel app selection. (Its executor field, which nothing reads and whose types are
 * missing, stands in leftout/app/teltetor/AppSelectorStore.java.)
 */
public final class AppSelectorStore {
    public static AppSelectorStore instance;

    public volatile Context appContext;
    public volatile List apps;

    public SortedSet selectors;
    public int selectMode;

    public final CopyOnWriteArrayList listeners;
    public final Handler mainHandler;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppSelectorStore getInstance() {
        if (instance == null) {
            instance = new AppSelectorStore();
        }
        return instance;
    }

    public AppSelectorStore() {
        this.apps = Collections.emptyList();
        this.selectors = new TreeSet();
        this.listeners = new CopyOnWriteArrayList();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public synchronized void init(Context appContext) {
        // Only the first call loads. Later calls return at once even with a different context, so
        // the saved settings are never reread by this store.
        if (this.appContext != null) return;
        this.appContext = appContext.getApplicationContext();
        Context context = appContext;
        SharedPreferences prefs = context.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
        int mode = prefs.getInt("settings_app_select_handle", 0);
        this.selectMode = mode;
        String json = prefs.getString("settings_app_selectors", "");
        SortedSet appSet = new TreeSet();
        this.selectors = appSet;
        // Entries are saved as one whitespace-separated string: "a.b  c.d a.b" yields two entries,
        // because the TreeSet sorts them and drops the duplicate. An empty or missing string
        // leaves the set empty.
        if (!TextUtils.isEmpty(json)) {
            String[] array = json.split("\\s+");
            List asList = Arrays.asList(array);
            this.selectors.addAll(asList);
        }
        this.apps = new ArrayList();
    }
}
