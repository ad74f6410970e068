/*
 * Holds one SplashActivity reference, fixed at construction.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.ui.SplashActivity;

public final class SplashActivityHolder {
    public final SplashActivity activity;

    public SplashActivityHolder(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }
}
