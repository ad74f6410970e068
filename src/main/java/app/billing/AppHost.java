package app.billing;

import android.content.Context;

/** The application context the checkout analytics store and its journal keep their preferences in. */
public final class AppHost {
    public final Context context;

    public AppHost(Context context) {
        this.context = context;
    }
}
