package com.fenrivel.haloswan.startup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.fenrivel.haloswan.ui.SplashActivity;

import java.util.concurrent.Executor;

import app.dispatch5.TaskDispatcher;
import bootstrap.ActivityBootstrapper;
import ui.CompletionSignal;
import ui.Registration;
import ui.ResultListener;

/**
 * A screen that holds the start until it may go on; it is not counted as a visible screen
 * (ForegroundTracker). It first takes the activity results its saved state kept
 * (ActivityBootstrapper.install, replayed on resume); once resumed it completes its start-up
 * signal, whose listener (TaskDispatcher 24) runs continueStartup. continueStartup opens the
 * splash screen and closes the gate.
 */
public class StartupGateActivity extends ComponentActivity implements ResultListener {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public CompletionSignal startupSignal;
    public Registration registration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityBootstrapper.install(this, savedInstanceState, this);
        Executor mainThread = handler::post;
        startupSignal = new CompletionSignal(mainThread, mainThread);
        // Runs continueStartup when the signal completes; at once (posted) if it already has.
        registration = startupSignal.addListener(new TaskDispatcher(this, 24));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted, so the results replayed on this resume arrive before the gate opens.
        handler.post(() -> startupSignal.complete(null));
    }

    @Override
    public void onDestroy() {
        // A gate that goes away before it opened does not start the app any more.
        registration.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    public void continueStartup() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
