package ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle$Event;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import registry.RegistryCore;
import state.StateRegistry;

/**
 * Replays saved activity results to the listener on resume and removes the legacy results key from
 * both the bundle and the state registry.
 */
public final class LegacyResultsObserver implements LifecycleEventObserver {

    public final Bundle legacyBundle;
    public final StateRegistry resultStore;
    public final ArrayList results;
    public final ResultListener listener;

    public LegacyResultsObserver(Bundle legacyBundle, StateRegistry resultStore, ArrayList results, ResultListener listener){
        this.legacyBundle = legacyBundle;
        this.resultStore = resultStore;
        this.results = results;
        this.listener = listener;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle$Event event){
        if(event == Lifecycle$Event.ON_DESTROY){
            owner.getLifecycle().b(this);
        }

        if(event == Lifecycle$Event.ON_RESUME){
            owner.getLifecycle().b(this);
            this.legacyBundle.remove("haloswan.startup.legacy_results");
            StateRegistry store = this.resultStore;
            // The registry is optional; its provider map is edited under the registry's own lock.
            if(store != null){
                RegistryCore core = store.impl;
                synchronized (core.lock) {
                    ((LinkedHashMap) core.providers).remove("haloswan.startup.legacy_results");
                }
            }

            // Results are delivered in list order, each read from its request, result and data
            // entries.
            ArrayList pending = this.results;
            int size = pending.size();
            int index = 0;
            while(index < size){
                Bundle result = (Bundle) pending.get(index);
                ++index;
                this.listener.onActivityResult2(result.getInt("request"), result.getInt("result"), (Intent) result.getParcelable("data"));
            }
        }
    }
}
