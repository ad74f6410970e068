/*
 * Runs the builder's dismiss callback when the dialog closes, then hands focus back to a chosen
 * view so keyboard and screen-reader users resume where they were. Focus is restored only when
 * that view is still attached and shown and its activity is neither finishing nor destroyed.
 */
package app.server;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.fenrivel.haloswan.helper.DialogBuilder;

/**
 * 对话框关闭时：执行 dismissCallback；若返回焦点的 View 仍可见且 Activity 存活，
 * 则让其获得焦点，触摸浏览开启时再请求无障碍焦点。
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final DialogBuilder owner;
    public final View returnFocusView;
    public final Activity activity;

    public DialogDismissListener(DialogBuilder owner, View returnFocusView, Activity activity) {
        this.owner = owner;
        this.returnFocusView = returnFocusView;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        DialogBuilder builder = this.owner;
        // The callback runs first, before any focus change, and also when no return view was
        // given.
        if (builder.dismissCallback != null) builder.dismissCallback.run();
        View view = this.returnFocusView;
        if (view != null && view.isAttachedToWindow() && view.isShown()) {
            Activity activity = this.activity;
            if (activity != null) {
                boolean destroyed = activity.isDestroyed();
                if (!activity.isFinishing() && !destroyed) {
                    view.requestFocus();
                    AccessibilityManager accessibilityManager = (AccessibilityManager) builder.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                    // Accessibility focus is requested only while touch exploration is on; the
                    // plain requestFocus above covers the other cases.
                    if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled()) {
                        view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                    }
                }
            }
        }
    }
}
