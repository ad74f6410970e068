/*
 * Bridges Rx streams to a JalsaNoUiState listener. As an Action, it reports null on completion. As
 * a Consumer, its kind decides whether the value is a result or an error. Kinds 0 and 2 behave the
 * same.
 */
package app.callbacks;


import com.fenrivel.haloswan.ui.model.FirebaseServerResult;

/**
 * Forwards a server result to the callback; errors and plain runs deliver null.
 * Even kinds carry a result, odd kinds carry an error.
 */
public final class ServerResultCallback implements io.reactivex.functions.Consumer, io.reactivex.functions.Action {
    public final int kind;
    public final JalsaNoUiState callback;

    public ServerResultCallback(JalsaNoUiState callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null) callback.onResult(null);
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0:
                FirebaseServerResult resultA = (FirebaseServerResult) value;
                if (callback != null) callback.onResult(resultA);
                break;
            case 1: {
                ((Throwable) value).toString();
                // Error kinds need a non-null callback, because no null check guards this call.
                callback.onResult(null);
                break;
            }
            case 2:
                FirebaseServerResult resultC = (FirebaseServerResult) value;
                if (callback != null) callback.onResult(resultC);
                break;
            // Any kind above 2, not only 3, lands here and expects a Throwable.
            default: {
                ((Throwable) value).toString();
                callback.onResult(null);
                break;
            }
        }
    }
}
