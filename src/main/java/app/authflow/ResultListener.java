package app.authflow;

import app.adapters.DispatchHolder;

/**
 * onError gets a holder whose first element is a JalsaNoError.Code, as its callers cast it.
 */
public interface ResultListener {
    void onError(DispatchHolder result);

    void onSuccess(Object result);
}
