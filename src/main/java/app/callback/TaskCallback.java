/*
 * Reports a task's start, its result, or its failure, each with a status.
 */
package app.callback;

import api.ApiResponse;

public interface TaskCallback {
    void notifyResult(Object result, ApiResponse status);
    void notifyStarted(ApiResponse status);
    void notifyFailed(ApiResponse status, Throwable error);
}
