package app.config;

import android.app.Activity;

import com.fenrivel.haloswan.SwanApplication;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.util.ArrayList;
import java.util.List;


/**
 * The app's view of its live activities: activityStack is the stack that the application's
 * lifecycle callbacks (ForegroundTracker) keep, most recent last; it is set by getInstance. Kind 27
 * is the reward listener of a shown rewarded ad (AdManager.showAd).
 */
public final class ActionCallback implements OnUserEarnedRewardListener {
    public static volatile ActionCallback instance;
    public static List<Activity> activityStack;

    public final int kind;

    public ActionCallback(int kind) {
        this.kind = kind;
    }

    public static synchronized ActionCallback getInstance() {
        if (instance == null) {
            instance = new ActionCallback(0);
        }
        if (activityStack == null && SwanApplication.getInstance() != null) {
            activityStack = SwanApplication.getInstance().lifecycleCallbacks.activityStack;
        }
        return instance;
    }

    /** The most recent activity that is neither finishing nor destroyed, or null. */
    public static Activity topActivity() {
        getInstance();
        List<Activity> stack = activityStack;
        if (stack == null) {
            return null;
        }
        synchronized (SwanApplication.getInstance().lifecycleCallbacks) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i);
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * After a forced update has been offered, every activity is finished so the old version cannot
     * be used further.
     */
    public static void onForceUpdate() {
        getInstance();
        if (activityStack == null) {
            return;
        }
        ArrayList<Activity> activities;
        synchronized (SwanApplication.getInstance().lifecycleCallbacks) {
            activities = new ArrayList<>(activityStack);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public final void onUserEarnedReward(RewardItem rewardItem) {
        // The app grants nothing for a reward; the amount is only read for the log.
        rewardItem.getAmount();
    }
}
