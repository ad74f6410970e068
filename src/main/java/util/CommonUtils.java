package util;

import app.media.AppHelper;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

public abstract class CommonUtils {
    /**
     * Throws NullPointerException carrying the given message when object is null, and does nothing
     * otherwise.
     */
    public static void checkNotNull(Object object, String message){
        if (object == null)
            throw new NullPointerException(message);
    }

    /**
     * These shared static instances are created once, when the class is first loaded: Rx's empty
     * completion action and empty value consumer, and the error consumer for subscriptions without
     * onError.
     */
    public static final Action blockCache = Functions.EMPTY_ACTION;

    public static final Consumer tokenCache = Functions.emptyConsumer();

    public static final AppHelper registry = new AppHelper();
}
