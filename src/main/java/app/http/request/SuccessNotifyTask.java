/*
 * A Runnable that forwards a stored response to the request's listener and picks the callback by
 * kind: 0 calls notifyStarted, 1 calls notifyResult with the response data, 2 calls notifyFailed
 * with the response's error, and any other value calls notifyStarted.
 */
package app.http.request;

import api.ApiResponse;

public final class SuccessNotifyTask implements Runnable {
    public final int kind;

    public SuccessNotifyTask(RequestCall requestCall, ApiResponse apiResponse, int kind) {
        this.kind = kind;
        this.request = requestCall;
        this.response = apiResponse;
    }

    @Override
    public final void run() {
        // request.listener must be non-null, or each branch throws NullPointerException.
        switch (this.kind) {
            case 0:
                this.request.listener.notifyStarted(this.response);
                return;
            case 1:
                this.request.listener.notifyResult(this.response.data, this.response);
                return;
            case 2:
                this.request.listener.notifyFailed(this.response, this.response.error);
                return;
            default:
                this.request.listener.notifyStarted(this.response);
                return;
        }
    }
    public final RequestCall request;
    public final ApiResponse response;
}
