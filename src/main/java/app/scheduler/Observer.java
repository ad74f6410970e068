/*
 * Callback interface for a stream: subscription, items, an error and completion.
 */
package app.scheduler;

import io.reactivex.disposables.Disposable;

public interface Observer {
    void onComplete();

    void onError(Throwable th);

    void onNext(Object obj);

    void onSubscribe(Disposable disposable);
}
