/*
 * A Runnable that reports a failed request to its listener by calling notifyFailed with the stored
 * response and error. onFailure builds one with kind 0 and runs it in place.
 */
package app.http.request;

import api.ApiResponse;

public final class ErrorNotifyTask implements Runnable {
    public final int kind;

    public ErrorNotifyTask(RequestCall requestCall, ApiResponse apiResponse, Throwable error, int kind) {
        this.kind = kind;
        this.request = requestCall;
        this.response = apiResponse;
        this.error = error;
    }

    @Override
    public final void run() {
        Throwable error;
        switch (this.kind) {
            case 0:
                error = this.error;
                break;
            default:
                error = this.error;
                break;
        }
        // The request's listener must be non-null here, or run throws NullPointerException.
        this.request.listener.notifyFailed(this.response, error);
    }
    public final RequestCall request;
    public final ApiResponse response;
    public final Throwable error;
}
