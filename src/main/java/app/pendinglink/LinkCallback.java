/*
 * Receives the result of an OkHttp call for a purchase link and hands it to the link service's
 * mainHandler, carrying the request's context (session, link id, tokens, flags, tracking entry,
 * attribution) along unchanged. onResponse turns the response into a status code and body text,
 * then posts a LinkResponseHandler. onFailure posts a LinkFailureTask with the IOException.
 * Neither method does other work on the thread that invokes it.
 */
package app.pendinglink;

import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

import app.billing2.Identity;
import app.cache2.CacheEntry;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

public final class LinkCallback implements Callback {
    public final PurchaseLinkService linkService;
    public final long sessionId;
    public final String linkId;
    public final String installToken;
    public final String responseToken;
    public final boolean notify;
    public final CacheEntry trackingInfo;
    public final Identity attribution;
    public final boolean markCompleted;
    public final String referrerData;
    public final boolean retry;

    public LinkCallback(PurchaseLinkService linkService, long sessionId, String linkId, String installToken,
            String responseToken, boolean notify, CacheEntry trackingInfo, Identity attribution,
            boolean markCompleted, String referrerData, boolean retry) {
        this.linkService = linkService;
        this.sessionId = sessionId;
        this.linkId = linkId;
        this.installToken = installToken;
        this.responseToken = responseToken;
        this.notify = notify;
        this.trackingInfo = trackingInfo;
        this.attribution = attribution;
        this.markCompleted = markCompleted;
        this.referrerData = referrerData;
        this.retry = retry;
    }

    @Override
    public final void onFailure(Call call, IOException iOException) {
        // A failure carries the exception but not trackingInfo, attribution or markCompleted,
        // which only the response path receives.
        this.linkService.mainHandler.post(new LinkFailureTask(this, this.sessionId, this.linkId, this.installToken,
                iOException, this.responseToken, this.referrerData, this.notify, this.retry));
    }

    @Override
    public final void onResponse(Call call, Response response) {
        int code = response.code();
        // Stays null when the body is absent or cannot be read, so the posted handler sees no body
        // text rather than an error.
        String bodyText = null;
        try {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                bodyText = responseBody.string();
            }
        } catch (Exception ignored) {
        }
        // The body is read into a string before closing, because the posted task runs later and
        // works only from the copied code and text.
        response.close();
        this.linkService.mainHandler.post(new LinkResponseHandler(this, this.sessionId, this.linkId, this.installToken,
                code, this.responseToken, bodyText, this.notify, this.trackingInfo, this.attribution,
                this.markCompleted, this.referrerData, this.retry));
    }
}
