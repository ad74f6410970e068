package app.ads;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import adloader.AdLoader;

/**
 * The ad managers of the app (AdManager for AdMob, AdLoader for LevelPlay) as one pool: attach
 * gives each of them the activity their full-screen ads show over.
 */
public final class AdPool {
    private static AdPool instance;

    public static synchronized AdPool getInstance() {
        if (instance == null) {
            instance = new AdPool();
        }
        return instance;
    }

    public final void attach(Activity activity) {
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        AdManager.getInstance().setActivity((AppCompatActivity) activity);
        AdLoader.getInstance().setActivity((AppCompatActivity) activity);
    }
}
