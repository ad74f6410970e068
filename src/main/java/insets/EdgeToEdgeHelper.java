package insets;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import app.auth.SubscriptionInfo2;
import target.ProxyTarget;

// Edge-to-edge for the account screens: the window draws behind the system bars and the content
// view takes their insets as padding. The class also holds the request target of the app's
// requests and small helpers over the device's subscriptions (the one class of this name).
public final class EdgeToEdgeHelper {
    public static final ProxyTarget target = new ProxyTarget();

    public static ProxyTarget getTarget() {
        return target;
    }

    /** Before setContentView: lets the window draw behind the system bars. */
    public static void prepare(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    }

    /** After setContentView: pads the content view by the system bar and cutout insets. */
    public static void applyInsets(Activity activity) {
        final View content = activity.findViewById(android.R.id.content);
        final int left = content.getPaddingLeft();
        final int top = content.getPaddingTop();
        final int right = content.getPaddingRight();
        final int bottom = content.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(content);
    }

    public static void applyEdgeToEdge(Activity activity) {
        prepare(activity);
    }

    public static void applyBeforeContent(Activity activity) {
        prepare(activity);
    }

    public static void applyAfterContent(Activity activity) {
        applyInsets(activity);
    }

    /** Whether the subscription entry is there at all. */
    public static boolean isPresent(SubscriptionInfo2 entry) {
        return entry != null;
    }

    /**
     * The device's entitlement among its subscriptions: the first entry that is active or in its
     * grace period, else null.
     */
    public static SubscriptionInfo2 findEntitlement(List subscriptions) {
        if (subscriptions == null) {
            return null;
        }
        for (Object item : subscriptions) {
            SubscriptionInfo2 entry = (SubscriptionInfo2) item;
            if (entry != null && (entry.isActive() || Boolean.TRUE.equals(entry.inGracePeriod))) {
                return entry;
            }
        }
        return null;
    }

    /** The entries without the nulls, as a new list. */
    public static ArrayList copyEntries(List subscriptions) {
        ArrayList copy = new ArrayList();
        if (subscriptions != null) {
            for (Object item : subscriptions) {
                if (item != null) {
                    copy.add(item);
                }
            }
        }
        return copy;
    }

    /** The entries that need the person's attention: those in their grace period (a payment failed). */
    public static ArrayList collectAlerts(List subscriptions) {
        ArrayList alerts = new ArrayList();
        if (subscriptions != null) {
            for (Object item : subscriptions) {
                SubscriptionInfo2 entry = (SubscriptionInfo2) item;
                if (entry != null && Boolean.TRUE.equals(entry.inGracePeriod)) {
                    alerts.add(entry);
                }
            }
        }
        return alerts;
    }

    /** The ids of the entries, in order; entries without an id are skipped. */
    public static ArrayList<String> extractIds(List subscriptions) {
        ArrayList<String> ids = new ArrayList<>();
        if (subscriptions != null) {
            for (Object item : subscriptions) {
                SubscriptionInfo2 entry = (SubscriptionInfo2) item;
                if (entry != null && entry.id != null) {
                    ids.add(entry.id);
                }
            }
        }
        return ids;
    }

    /** The product keys of the entries, in order; entries without one are skipped. */
    public static ArrayList<String> extractKeys(List subscriptions) {
        ArrayList<String> keys = new ArrayList<>();
        if (subscriptions != null) {
            for (Object item : subscriptions) {
                SubscriptionInfo2 entry = (SubscriptionInfo2) item;
                if (entry != null && entry.productKey != null) {
                    keys.add(entry.productKey);
                }
            }
        }
        return keys;
    }

    /** An owner as shown to the person: the key without surrounding blanks, "" for none. */
    public static String displayName(String key) {
        return key == null ? "" : key.trim();
    }
}
