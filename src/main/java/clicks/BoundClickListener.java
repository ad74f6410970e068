package clicks;

import android.view.View;

import com.fenrivel.haloswan.ui.UserProfileActivity;

import app.auth.SubscriptionInfo2;
import app.ui.handlers.UserProfileClickListener;

// Profile links bound to a value: kind 2 manages the device's subscription, kind 3 opens a management URL.
public final class BoundClickListener implements View.OnClickListener {
    public final int kind;
    public final UserProfileActivity activity;
    public final Object value;

    public BoundClickListener(int kind, UserProfileActivity activity, Object value) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void onClick(View view) {
        if (kind == 2) {
            String manageUrl = ((SubscriptionInfo2) value).buildManageUrl();
            if (manageUrl != null) {
                activity.openUrl(manageUrl);
            } else {
                // A subscription bought elsewhere (App Store) is managed there.
                new UserProfileClickListener(activity, 6).onClick(view);
            }
            return;
        }
        activity.openUrl((String) value);
    }
}
