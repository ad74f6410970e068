package bootstrap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;
import androidx.savedstate.SavedStateRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ui.LegacyResultsObserver;
import ui.ResultListener;

public final class ActivityBootstrapper {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private ActivityBootstrapper() {
    }

    /**
     * Shows an image from the app's assets (a file:///android_asset/ url). The placeholder is shown
     * first, the error image when the file can't be read, and the fallback image for a null url;
     * 0 leaves the view as it is.
     */
    public static void loadImage(Context context, String url, ImageView view, int placeholder, int error, int fallback) {
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        if (url == null) {
            if (fallback != 0) {
                view.setImageResource(fallback);
            }
            return;
        }
        Bitmap bitmap = null;
        if (url.startsWith(ASSET_PREFIX)) {
            try (InputStream in = context.getAssets().open(url.substring(ASSET_PREFIX.length()))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (error != 0) {
            view.setImageResource(error);
        }
    }

    /** Where a saved state keeps activity results that are still to be delivered. */
    public static final String LEGACY_RESULTS = "haloswan.startup.legacy_results";

    /**
     * Call after super.onCreate. The activity results that the saved state keeps under
     * LEGACY_RESULTS (bundles with "request", "result" and "data") go to the listener once the
     * activity is resumed (LegacyResultsObserver). Until then a state provider keeps them, so a
     * recreation before the resume does not lose them.
     */
    public static void install(ComponentActivity activity, Bundle savedInstanceState, ResultListener listener) {
        if (savedInstanceState == null) {
            return;
        }
        SavedStateRegistry registry = activity.getSavedStateRegistry();
        ArrayList<Bundle> results = savedInstanceState.getParcelableArrayList(LEGACY_RESULTS);
        Bundle kept = registry.isRestored() ? registry.consumeRestoredStateForKey(LEGACY_RESULTS) : null;
        if ((results == null || results.isEmpty()) && kept != null) {
            results = kept.getParcelableArrayList(LEGACY_RESULTS);
        }
        if (results == null || results.isEmpty()) {
            return;
        }
        final ArrayList<Bundle> pending = results;
        if (registry.getSavedStateProvider(LEGACY_RESULTS) == null) {
            registry.registerSavedStateProvider(LEGACY_RESULTS, () -> {
                Bundle state = new Bundle();
                state.putParcelableArrayList(LEGACY_RESULTS, pending);
                return state;
            });
        }
        activity.getLifecycle().addObserver(new LegacyResultsObserver(savedInstanceState, registry, pending, listener));
    }

    /**
     * Whether an event of the purchase flow belongs to the request it is matched against: it was
     * made under the same account generation and, for a restore, carries the restore's request id.
     */
    public static boolean matchesRequest(long eventGeneration, long accountGeneration, long eventRequestId, boolean restore, long requestId) {
        return eventGeneration == accountGeneration && (!restore || eventRequestId == requestId);
    }
}
