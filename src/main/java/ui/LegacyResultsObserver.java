/*
 * Replays stored activity results once the owner resumes, then stops observing. On ON_RESUME it
 * detaches from the lifecycle, drops the legacy results key from the bundle and registry, then
 * passes each stored Bundle's request, result and data to the listener in list order. ON_DESTROY
 * only detaches, so nothing is delivered without a resume.
 */
package ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.savedstate.SavedStateRegistry;

import java.util.ArrayList;

public final class LegacyResultsObserver implements LifecycleEventObserver {

    public final Bundle legacyBundle;
    public final SavedStateRegistry resultStore;
    public final ArrayList results;
    public final ResultListener listener;

    public LegacyResultsObserver(Bundle legacyBundle, SavedStateRegistry resultStore, ArrayList results, ResultListener listener){
        this.legacyBundle = legacyBundle;
        this.resultStore = resultStore;
        this.results = results;
        this.listener = listener;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event){
        if(event == Lifecycle.Event.ON_DESTROY){
            owner.getLifecycle().removeObserver(this);
        }

        if(event == Lifecycle.Event.ON_RESUME){
            // Detaching first keeps a later resume from replaying the same results again.
            owner.getLifecycle().removeObserver(this);
            this.legacyBundle.remove("haloswan.startup.legacy_results");
            SavedStateRegistry store = this.resultStore;
            // The registry is optional; the results' state provider is taken off it.
            if(store != null){
                store.unregisterSavedStateProvider("haloswan.startup.legacy_results");
            }

            ArrayList pending = this.results;
            // Size is read once, so entries added during callbacks aren't delivered.
            int size = pending.size();
            int index = 0;
            while(index < size){
                Bundle result = (Bundle) pending.get(index);
                ++index;
                // A missing "request" or "result" key reads as 0.
                this.listener.onActivityResult2(result.getInt("request"), result.getInt("result"), (Intent) result.getParcelable("data"));
            }
        }
    }
}
