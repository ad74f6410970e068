package com.fenrivel.haloswan.pay.acquisition;

import app.acquisition2.AcquisitionController;
import app.acquisition2.AcquisitionPayload;
import app.auth.nativeflow.RequestContext;
import app.callbacks.SharedHolder;
import app.core.BitSetDelegate;
import app.core2.FlexHolder;
import app.dispatch3.SwitchRunnable;

import com.fenrivel.haloswan.SwanApplication;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Uploads an acquisition record to the install-context server and hands the outcome to the
 * upload's callback holder (FlexHolder kind 3: handle the controller, source the done flag, target
 * the session, buffer the record).
 *
 * POST {install_context_url} with the JSON of the record plus payload_hash, collected_at_ms and
 * firebase_app_instance_id. A 2xx JSON answer is the resolved context (the object itself, or its
 * "context" member), which dispatch3 SwitchRunnable 12 checks and saves; {"unverifiable":true}
 * ends as UNVERIFIABLE. 400, 403, 409, 410 and 422 end as REJECTED; no answer, any other status or
 * an unreadable body as RETRY (or REJECTED when retries are not allowed).
 */
public final class InstallContextResolver {
    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "InstallContextUpload");
        thread.setDaemon(true);
        return thread;
    });

    public void resolveInstallContext(BitSetDelegate record, FlexHolder callback, long delayMs, boolean retryable) {
        executor.schedule(() -> upload(record, callback, retryable), Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
    }

    public void upload(BitSetDelegate record, FlexHolder callback, boolean retryable) {
        AcquisitionPayload payload = (AcquisitionPayload) record.getTarget();
        AcquisitionUploadPolicy.FailureDisposition retry = retryable
                ? AcquisitionUploadPolicy.FailureDisposition.RETRY : AcquisitionUploadPolicy.FailureDisposition.REJECTED;
        Request request;
        try {
            JSONObject body = payload.toJson()
                    .put("payload_hash", payload.payloadHash())
                    .put("collected_at_ms", record.getLongValue())
                    .putOpt("firebase_app_instance_id", SharedHolder.sharedInstance.value);
            String url = SwanApplication.getInstance().configLoader.get("install_context_url",
                    "http://127.0.0.1:18080/api/v1/install-context");
            request = new Request.Builder().url(url)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                    .build();
        } catch (Exception e) {
            callback.finish(AcquisitionUploadPolicy.FailureDisposition.REJECTED);
            return;
        }
        try (Response response = SwanApplication.getInstance().httpClient.newCall(request).execute()) {
            int code = response.code();
            if (code == 400 || code == 403 || code == 409 || code == 410 || code == 422) {
                callback.finish(AcquisitionUploadPolicy.FailureDisposition.REJECTED);
                return;
            }
            ResponseBody responseBody = response.body();
            JSONObject json = null;
            if (response.isSuccessful() && responseBody != null) {
                try {
                    json = new JSONObject(responseBody.string());
                } catch (Exception e) {
                    json = null;
                }
            }
            if (json == null) {
                callback.finish(retry);
                return;
            }
            if (json.optBoolean("unverifiable", false)) {
                callback.finish(AcquisitionUploadPolicy.FailureDisposition.UNVERIFIABLE);
                return;
            }
            JSONObject context = json.optJSONObject("context");
            if (context == null) {
                context = json;
            }
            // The done flag is taken here, so a later finish() of this upload does nothing.
            if (((AtomicBoolean) callback.source).compareAndSet(false, true)) {
                ((AcquisitionController) callback.handle).postIfCurrent((RequestContext) callback.target,
                        new SwitchRunnable(callback, record, context, 12));
            }
        } catch (IOException e) {
            callback.finish(retry);
        }
    }
}
