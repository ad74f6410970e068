package app.identity;

import java.util.function.Consumer;

/**
 * Carries the caller's callback of AcquisitionHelper.fetchAppInstanceId to whichever path delivers
 * the id (cache, completion listener or timeout).
 */
public final class PurchasesCallbackAdapter {
    public final Consumer consumer;

    public PurchasesCallbackAdapter(Consumer consumer) {
        this.consumer = consumer;
    }
}
