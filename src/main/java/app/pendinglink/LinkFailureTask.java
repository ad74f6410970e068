package app.pendinglink;

import app.auth.AuthManager;

import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

import java.io.IOException;

/**
 * Main-thread step of a link request that got no HTTP answer: the token is freed, the link waits
 * in the offline queue and is retried at 5, 10 and 20 s, as after a 5xx answer.
 */
public final class LinkFailureTask implements Runnable {
    public final LinkCallback parent;
    public final long sessionId;
    public final String linkId;
    public final String installToken;
    public final IOException error;
    public final String source;
    public final String referrerData;
    public final boolean notify;
    public final boolean retry;

    public LinkFailureTask(LinkCallback parent, long sessionId, String linkId, String installToken, IOException error,
                           String source, String referrerData, boolean notify, boolean retry) {
        this.parent = parent;
        this.sessionId = sessionId;
        this.linkId = linkId;
        this.installToken = installToken;
        this.error = error;
        this.source = source;
        this.referrerData = referrerData;
        this.notify = notify;
        this.retry = retry;
    }

    @Override
    public final void run() {
        if (sessionId != AuthManager.getInstance().currentGeneration()) {
            return;
        }
        PurchaseLinkService service = parent.linkService;
        service.pendingTokens.remove(linkId);
        if (installToken != null && !PurchaseLinkService.isCurrentCustomer(installToken)) {
            return;
        }
        PurchaseLinkService.savePendingLink(linkId, source, referrerData, notify);
        PurchaseLinkService.scheduleRetry(service, linkId, source, referrerData, retry, notify, installToken);
    }
}
