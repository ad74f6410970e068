/*
 * Runs one of MainActivity's UI steps, picked by the action id fixed at construction, so the
 * activity can queue each step as a Runnable. Most ids forward to a single activity method. Ids 1
 * and 3 set the VPN manager's request mode and refresh the screen, id 4 resets the connection
 * state before opening the server list, and id 6 starts the offer-state task. Every id the switch
 * does not list lands in the accept path and logs an analytics event.
 */
package app.ui.handlers;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.ServerGroupActivity;

import app.callbacks.VpnAnalytics;
import app.offer.state.OfferStateCallback;
import app.offer.state.OfferStateTask;
import app.teltetor.VpnManager;

public final class MainActivityAction implements Runnable {
    public final int actionId;
    public final MainActivity activity;

    public MainActivityAction(MainActivity mainActivity, int i) {
        actionId = i;
        activity = mainActivity;
    }

    @Override
    public final void run() {
        int requestCode;
        int currentState;
        int i = actionId;
        MainActivity mainActivity = activity;
        switch(i) {
            case 0: {
                requestCode = MainActivity.REQUEST_CODE;
                mainActivity.showLoading();
                break;
            }
            case 1: {
                // Ids 1 and 3 do the same work, and request mode 4 is stored before updateUi so
                // the refresh sees it.
                VpnManager.getInstance().requestMode = 4;
                mainActivity.promptView.setVisibility(View.GONE);
                mainActivity.updateUi();
                break;
            }
            case 2: {
                requestCode = MainActivity.REQUEST_CODE;
                mainActivity.showConnecting();
                break;
            }
            case 3: {
                VpnManager.getInstance().requestMode = 4;
                mainActivity.promptView.setVisibility(View.GONE);
                mainActivity.updateUi();
                break;
            }
            case 4: {
                // The status and active flag are cleared before the server list opens, so the
                // stored connection state no longer reads as active.
                VpnManager.getInstance().connState.status = 0;
                VpnManager.getInstance().connState.active = false;
                requestCode = MainActivity.REQUEST_CODE;
                ServerGroupActivity.start(mainActivity.context);
                break;
            }
            case 5: {
                requestCode = MainActivity.REQUEST_CODE;
                mainActivity.showConnecting();
                break;
            }
            case 6: {
                currentState = VpnManager.getInstance().requestMode;
                mainActivity.setState(6);
                currentState = VpnManager.getInstance().requestMode;
                mainActivity.statusView.setVisibility(View.VISIBLE);
                OfferStateTask offerStateTaskStart = mainActivity.offerTask;
                // The task is configured before start: the retry delay comes from the activity's
                // pendingTimeout, and the callback links the task back to this activity.
                offerStateTaskStart.retryDelay = mainActivity.pendingTimeout;
                System.currentTimeMillis();
                offerStateTaskStart.callback = new OfferStateCallback(offerStateTaskStart, mainActivity);
                offerStateTaskStart.start();
                mainActivity.updateUi();
                break;
            }
            case 7: {
                requestCode = MainActivity.REQUEST_CODE;
                mainActivity.showNotice();
                break;
            }
            // Reached for 8 and any other unlisted id, including negative ones; the event is
            // logged under vpn_accept with an empty Bundle.
            default: {
                requestCode = MainActivity.REQUEST_CODE;
                mainActivity.onVpnAccepted();
                FirebaseAnalytics firebaseAnalytics = VpnAnalytics.analytics;
                VpnAnalytics.logVpnEvent(new Bundle(), "vpn_accept");
            }
        }
    }
}
