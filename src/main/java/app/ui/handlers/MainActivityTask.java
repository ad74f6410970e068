/*
 * Runs one MainActivity step chosen by a fixed id: a UI refresh, starting the task runner and its
 * timer, a disconnect, showing the status, or, for any other id, the activity's static
 * finishSetup.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.ui.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int actionId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        actionId = i;
        activity = mainActivity;
    }

    @Override
    public final void run() {
        int requestCode;
        int i = actionId;
        MainActivity mainActivity = activity;
        switch(i) {
            case 0: {
                mainActivity.updateUi();
                break;
            }
            case 1: {
                requestCode = MainActivity.REQUEST_CODE;
                // The runner starts before startTimer, which is passed -1L as it stands.
                mainActivity.taskRunner.start();
                mainActivity.startTimer(-1L);
                break;
            }
            case 2: {
                requestCode = MainActivity.REQUEST_CODE;
                mainActivity.handleDisconnect();
                break;
            }
            case 3: {
                requestCode = MainActivity.REQUEST_CODE;
                mainActivity.showStatus();
                break;
            }
            // Ids 4 and above, and any negative id, all end here.
            default: {
                MainActivity.finishSetup(mainActivity);
            }
        }
    }
}
