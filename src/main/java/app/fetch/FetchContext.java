package app.fetch;

import api.ApiResponse;

import app.billing.ProductQueryTask;
import app.callback.TaskCallback;
import app.ixsatec.OperationMarker;
import app.remote2.RemoteRequest;

import com.fenrivel.haloswan.ui.model.HaloServerRemote;

/**
 * One attempt of a remote-config request: its number, host and network marker. Its answer is
 * handled on the request's worker thread: a reply is checked by ProductQueryTask, a failure goes to
 * RemoteRequest.onAttemptFailed, which drops answers of attempts that are no longer current.
 */
public final class FetchContext implements TaskCallback {
    public final RemoteRequest request;
    public final int requestNo;
    public final String host;
    public final OperationMarker marker;

    public FetchContext(RemoteRequest request, int requestNo, String host, OperationMarker marker) {
        this.request = request;
        this.requestNo = requestNo;
        this.host = host;
        this.marker = marker;
    }

    @Override
    public void notifyResult(Object result, ApiResponse status) {
        request.workerHandler.post(new ProductQueryTask(this, (HaloServerRemote) result, status, requestNo, host, marker));
    }

    @Override
    public void notifyStarted(ApiResponse status) {
        // The attempt's outcome arrives through notifyResult or notifyFailed.
    }

    @Override
    public void notifyFailed(ApiResponse status, Throwable error) {
        request.workerHandler.post(() -> request.onAttemptFailed(status, error, requestNo));
    }
}
