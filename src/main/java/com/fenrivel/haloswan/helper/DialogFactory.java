package com.fenrivel.haloswan.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Entry points for the account confirmation dialog, one per dialog style.
 */
public abstract class DialogFactory {

    /**
     * Returns false for a null context or when the first Activity found in the
     * {@code ContextWrapper} chain is finishing or destroyed; true otherwise.
     */
    public static boolean isActivityAlive(Context context) {
        if (context == null) {
            return false;
        }
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                Activity activity = (Activity) current;
                boolean destroyed = activity.isDestroyed();
                return !activity.isFinishing() && !destroyed;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            // Stops on a null or self-referencing base, which would otherwise loop forever.
            if (base == null || base == current) {
                break;
            }
            current = base;
        }
        // No Activity in the chain; treat the context as usable.
        return true;
    }

    // ------------------------------------------------------------------------
    // Overloads
    // ------------------------------------------------------------------------

    public static DialogBuilder normal(Context context) {
        // Each factory only picks the style; title, message and buttons are set on the returned
        // builder.
        return new DialogBuilder(context, CommonDialog.Style.NORMAL);
    }

    public static DialogBuilder danger(Context context) {
        return new DialogBuilder(context, CommonDialog.Style.DANGER);
    }

    public static DialogBuilder success(Context context) {
        return new DialogBuilder(context, CommonDialog.Style.SUCCESS);
    }
}
