/*
 * Callback interface for a single result: subscription, a value, an error or cancellation.
 */
package app.scheduler;

public interface SingleObserver {
    void onCancel();

    void onError(Throwable th);

    void onSubscribe(vk.b_2 disposable);

    void onSuccess(Object obj);
}
