package app.callbacks;

import org.strongswan.android.logic.SharedInstanceHolder;
import org.strongswan.android.logic.SharedState;

public abstract class SharedHolder {
    public static final SharedState sharedInstance = SharedInstanceHolder.instance;
}
