package com.fenrivel.haloswan.startup;

import android.app.Activity;
import android.content.Intent;

import com.fenrivel.haloswan.ui.SplashActivity;

/**
 * A screen that holds the start until it may go on; it is not counted as a visible screen
 * (ForegroundTracker). continueStartup opens the splash screen and closes the gate.
 */
public class StartupGateActivity extends Activity {

    public void continueStartup() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
