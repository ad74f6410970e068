/*
 * Delivers the result of loading the app list to every listener registered on the
 * AppSelectorStore. caseId 0 handles a successful load: it publishes the list in the store as an
 * unmodifiable view, then tells each live About or app-selector screen to redraw. Any other caseId
 * handles a failed load: the store's list is kept and only app-selector screens are told.
 * Listeners sit in a copy-on-write list, so adding or removing one during the loop does not
 * disturb the iteration.
 */
package app.teltetor;

import app.ui.handlers.BaseActivityHolder;

import com.fenrivel.haloswan.ui.AboutActivity;
import com.fenrivel.haloswan.ui.AppSelectorActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public final class ListUpdateConsumer implements Consumer {
    public final int caseId;
    public final AppSelectorStore store;

    public ListUpdateConsumer(AppSelectorStore appSelectorStore, int i) {
        this.caseId = i;
        this.store = appSelectorStore;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.caseId) {
            case 0:
                final AppSelectorStore appSelectorStore = this.store;
                // Wrapped so that readers of apps cannot change it, and written to the volatile
                // field so other threads see the new list.
                appSelectorStore.apps = Collections.unmodifiableList((List) obj);
                Iterator it = appSelectorStore.listeners.iterator();
                while (it.hasNext()) {
                    BaseActivityHolder baseActivityHolder = (BaseActivityHolder) it.next();
                    switch (baseActivityHolder.caseId) {
                        case 0:
                            AboutActivity aboutActivity = (AboutActivity) baseActivityHolder.activity;
                            // Screens that are finishing or destroyed are skipped, not removed
                            // from the listeners.
                            if (!aboutActivity.isFinishing() && !aboutActivity.isDestroyed()) {
                                aboutActivity.onAppsLoaded();
                            }
                            break;
                        default:
                            AppSelectorActivity appSelectorActivity = (AppSelectorActivity) baseActivityHolder.activity;
                            if (!appSelectorActivity.isFinishing() && !appSelectorActivity.isDestroyed()) {
                                // Both flags are reset before refreshApps and showApps, and
                                // showApps runs with the mode currently chosen in modeSelector.
                                appSelectorActivity.loading = false;
                                appSelectorActivity.loadFailed = false;
                                appSelectorActivity.refreshApps();
                                appSelectorActivity.showApps(appSelectorActivity.modeSelector.getMode());
                                break;
                            }
                            break;
                    }
                }
                return;
            default:
                final AppSelectorStore appSelectorStore2 = this.store;
                Iterator it2 = appSelectorStore2.listeners.iterator();
                while (it2.hasNext()) {
                    BaseActivityHolder baseActivityHolder2 = (BaseActivityHolder) it2.next();
                    switch (baseActivityHolder2.caseId) {
                        case 0:
                            // About screens get no call for a failed load.
                            break;
                        default:
                            AppSelectorActivity appSelectorActivity2 = (AppSelectorActivity) baseActivityHolder2.activity;
                            if (!appSelectorActivity2.isFinishing() && !appSelectorActivity2.isDestroyed()) {
                                appSelectorActivity2.loading = false;
                                appSelectorActivity2.loadFailed = true;
                                appSelectorActivity2.showApps(appSelectorActivity2.modeSelector.getMode());
                                break;
                            }
                            break;
                    }
                }
                return;
        }
    }
}
