/*
 * Tracks which activities are started, so the foreground flag in CountryRules turns on at the
 * first start and off when the last one stops. StartupGateActivity is skipped throughout. An
 * identity set keeps the counter safe from a repeated start or stop, and onActivityDestroyed sends
 * an activity that is still started through onActivityStopped. A stack of recent activities, kept
 * under the object's lock, supplies the previous activity on a return to the foreground. Stopping
 * the last activity records a background timestamp. The next first start measures the time away
 * from it and, without paid access, can send the user to SplashActivity.
 */
package app.server;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import app.callbacks.VpnAnalytics;
import app.remote2.NetworkHostResolver;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.CountryRules;
import app.teltetor.VpnManager;

import com.fenrivel.haloswan.startup.StartupGateActivity;
import com.fenrivel.haloswan.ui.SplashActivity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts started activities and switches the app's foreground state on the first start
 * and on the last stop.
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Number of counted started activities; zero means no counted activity is visible.
     */
    public final AtomicInteger startedCount = new AtomicInteger();
    // Started activities keyed by identity, so each instance is counted once.
    public final Set<Activity> startedActivities = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof StartupGateActivity) return;

        synchronized (this) {
            // 维护最近Activity栈
            if (activity != null) {
                // Removing first moves an existing entry to the top instead of adding a duplicate.
                activityStack.remove(activity);
                activityStack.add(activity);
            }
        }

        VpnAnalytics.setLastActivity(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof StartupGateActivity) return;

        if (!startedActivities.add(activity)) return; // already counted

        // 维护最近Activity栈
        synchronized (this) {
            if (activity != null) {
                activityStack.remove(activity);
                activityStack.add(activity);
            }
        }

        final Activity previousActivity;
        synchronized (this) {
            // This activity was just pushed, so lastElement returns it whenever activity is
            // non-null.
            previousActivity = activityStack.isEmpty() ? null : activityStack.lastElement();
        }

        // Only the step from zero started activities runs this block, so it fires once for each
        // return to the foreground.
        if (startedCount.get() == 0) {
            CountryRules.getInstance().canReloadSixtersData.set(true);
            CountryRules.getInstance().appForeground.set(true);

            NetworkHostResolver.refreshServerHost(activity.getApplicationContext());

            VpnAnalytics.setLastActivity(activity.getClass().getSimpleName());
            VpnAnalytics.reportCrashlyticsContext("appForeground:true");

            // Paid access clears a pending switch and the ignore flag. Otherwise the time-away
            // check below may set the flag.
            if (VpnManager.getInstance().isPaidAccess()) {
                VpnManager.getInstance().connState.switchPending = false;
                CountryRules.getInstance().canIgnoreTimerCheckLogic.set(false);
            } else if (previousActivity != null){
                if (previousActivity.getClass().getSimpleName().equals("MainActivity")
                    || previousActivity.getClass().getSimpleName().equals("ReportActivity")
                    || previousActivity.getClass().getSimpleName().equals("AboutActivity")
                    || previousActivity.getClass().getSimpleName().equals("ServerGroupActivity")) {
                    CountryRules rules = CountryRules.getInstance();
                    long now = System.currentTimeMillis();
                    AtomicLong backgroundTimestamp = rules.goingBackgroundTimestamp;
                    long passTime = now - backgroundTimestamp.get();
                    // A zero timestamp means no background time was recorded. For example, 200,000
                    // ms away is more than 180,000 and sets canIgnoreTimerCheckLogic.
                    if (backgroundTimestamp.get() != 0L) {
                        AppRuntimeHelper.getAdListHolder();
                        // more than three minutes in the background
                        if (passTime > 180_000L) {
                            CountryRules.getInstance().canIgnoreTimerCheckLogic.set(true);

                            // Returning to MainActivity starts no redirect; the other three listed
                            // screens start SplashActivity with from_activity set.
                            if (!previousActivity.getClass().getSimpleName().equals("MainActivity")) {
                                Intent jumpToHome = new Intent(activity, SplashActivity.class);
                                jumpToHome.putExtra("from_activity", true);
                                activity.startActivity(jumpToHome);
                            }
                        }
                    }
                }
            }

            // Cleared so a later first start measures only a background time that a later stop
            // records.
            CountryRules.getInstance().goingBackgroundTimestamp.set(0L);
        }
        // The count rises after the first-start block, so the get() above sees zero only for the
        // first activity.
        int startedNow = startedCount.incrementAndGet();
        // 更新应用可见性状态
        CountryRules.getInstance().appForeground.set(startedNow > 0);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof StartupGateActivity) return;

        if (!startedActivities.remove(activity)) return; // was not counted as started

        int n = startedCount.decrementAndGet();
        if (n <= 0) {
            // A negative count is reset to zero, so the next start again runs the first-start
            // block.
            if (n < 0) {
                startedCount.set(0);
            }
            // 更新应用可见性状态
            CountryRules.getInstance().canReloadSixtersData.set(false);
            CountryRules.getInstance().appForeground.set(false);

            VpnAnalytics.setLastActivity(activity.getClass().getSimpleName());
            VpnAnalytics.reportCrashlyticsContext("appForeground:false");

            // remember when the app went to the background
            CountryRules.getInstance().goingBackgroundTimestamp.set(System.currentTimeMillis());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof StartupGateActivity) return;

        if (startedActivities.contains(activity)) {
            onActivityStopped(activity); // keep the invariant even if this activity died while visible
        }

        synchronized (this) {
            // 维护最近Activity栈
            if (activity != null) {
                // Destroyed activities leave the stack, so they do not stay behind as the previous
                // activity.
                activityStack.remove(activity);
            }
        }
    }

    // 跟踪最近生命周期变动Activity
    public final Stack<Activity> activityStack = new Stack<>();


}
