/*
 * Handles OkHttp answers for several account and purchase-link requests, with kind picking the
 * branch in both callbacks. Kinds 1 and 2 compare requestId with the AuthManager's current
 * generation and drop any answer that belongs to an older one. Kind 1 reports success or failure
 * to an AccountDeletionCallback; kind 2 hands a JSONObject or null to a JsonResultHandler. Kind 4,
 * and the default branch that kind 5 reaches, pass their result to PurchaseLinkService.postToMain
 * with requestId, so the follow-up runs there instead of on the OkHttp thread.
 */
package app.ads;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferRepository;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.acquisition.AcquisitionHelper;
import app.auth.AuthManager;
import app.billing2.HomeOffer;
import app.dispatch3.SwitchRunnable;
import app.dispatch5.TaskDispatcher;
import app.pendinglink.LinkResolveListener;
import app.teltetor.TimeUtils;
import app.ui.handlers.AccountDeletionCallback;
import util.functional.TimeSupplier;
import jsonresult.JsonResultHandler;

import java.io.IOException;

import org.json.JSONObject;

import com.tencent.mmkv.MMKV;

/**
 * One callback type serves several requests, chosen by kind. Kinds 1 and 2 take a TimeSupplier
 * source wrapping an AuthManager. Kind 4 (customer ensure) has a PurchaseLinkService source and the customer id as payload.
 * Kind 5 has a LinkResolveListener source and a PurchaseLinkService payload.
 */
public final class OfferRequestCallback implements Callback {

    // Selects which request this callback handles and how source and payload are read.
    public final int kind;
    /**
     * For kinds 1 and 2 this is compared with the AuthManager generation. For kinds 4 and 5 it
     * goes to postToMain.
     */
    public long requestId;
    /**
     * Typed as Object and cast per kind in both callbacks, so it must hold the type its kind
     * expects; the same holds for payload.
     */
    public final Object source;
    public final Object payload;

    /**
     * Kinds 1 and 2 can only be built here, since the other constructors fix kind at 3, 4 or 5.
     */
    public OfferRequestCallback(long requestId, Object source, Object payload, int kind) {
        this.kind = kind;
        this.requestId = requestId;
        this.source = source;
        this.payload = payload;
    }

    /** Creates a callback for a home offer status request. */
    public static OfferRequestCallback ofStatus(HomeOfferRepository.Status status) {
        // Passes a null offer, so the payload of such a callback is null.
        return new OfferRequestCallback(status, null);
    }

    public OfferRequestCallback(HomeOfferRepository.Status status, HomeOffer offer) {
        kind = 3;
        requestId = -1L;
        source = status;
        payload = offer;
    }




    @Override
    public void onFailure(Call call, IOException exc) {
        switch (kind) {
            case 1:
                exc.getMessage();
                // An answer for an older generation is dropped without telling the callback;
                // otherwise the I/O failure counts as an unsuccessful attempt.
                if (!TimeUtils.isSameGeneration(requestId, ((AuthManager) ((TimeSupplier) source).target).currentGeneration())) {
                    return;
                }
                AccountDeletionCallback callback = (AccountDeletionCallback) payload;
                exc.getMessage();
                callback.retry(false);
                return;
            case 2:
                if (TimeUtils.isSameGeneration(requestId, ((AuthManager) ((TimeSupplier) source).target).currentGeneration())) {
                    JsonResultHandler handler = (JsonResultHandler) payload;
                    exc.getMessage();
                    handler.deliver(null);
                    return;
                }
                return;
            case 4:
                PurchaseLinkService service = (PurchaseLinkService) source;
                String customerId = (String) payload;
                // A failed call reaches onEnsureAnswer as not ensured, just like a non-2xx answer.
                PurchaseLinkService.postToMain(service, requestId, () -> onEnsureAnswer(service, customerId, false));
                return;
            default:
                // On failure the listener is wrapped in a TaskDispatcher instead of the
                // SwitchRunnable used for responses.
                PurchaseLinkService.postToMain((PurchaseLinkService) payload, requestId, new TaskDispatcher((LinkResolveListener) source, 15));
                return;
        }
    }







    @Override
    public void onResponse(Call call, Response response) {
        switch (kind) {
            case 1:
                AuthManager authManager = (AuthManager) ((TimeSupplier) source).target;
                AccountDeletionCallback callback = (AccountDeletionCallback) payload;
                long id = requestId;
                // Try-with-resources closes the response on every path, including the silent
                // return for a stale generation.
                try (Response closable = response) {
                    if (TimeUtils.isSameGeneration(id, authManager.currentGeneration())) {
                        if (response.isSuccessful()) {
                            if (TimeUtils.isSameGeneration(id, authManager.currentGeneration())) {
                                callback.retry(true);
                            }
                        } else {
                            // A failed answer's body is read and discarded before the second
                            // generation check, so a generation change during the read still
                            // suppresses retry(false).
                            ResponseBody body = response.body();
                            if (body != null) {
                                body.string();
                            }
                            if (TimeUtils.isSameGeneration(id, authManager.currentGeneration())) {
                                callback.retry(false);
                            }
                        }
                    }
                    return;
                } catch (Exception e) {
                    e.getMessage();
                    if (TimeUtils.isSameGeneration(id, authManager.currentGeneration())) {
                        e.getMessage();
                        callback.retry(false);
                        return;
                    }
                    return;
                }
            case 2:
                AuthManager authManager2 = (AuthManager) ((TimeSupplier) source).target;
                JsonResultHandler handler = (JsonResultHandler) payload;
                long id2 = requestId;
                try (Response closable = response) {
                    if (TimeUtils.isSameGeneration(id2, authManager2.currentGeneration())) {
                        ResponseBody body = response.body();
                        // The body is read before success is known; a missing body counts as empty
                        // text, and empty text becomes an empty JSONObject on success.
                        String text = body != null ? body.string() : "";
                        if (TimeUtils.isSameGeneration(id2, authManager2.currentGeneration())) {
                             if (!response.isSuccessful()) {
                                 handler.deliver(null);
                             } else {
                                 handler.deliver(text.isEmpty() ? new JSONObject() : new JSONObject(text));
                             }
                        }
                    }
                    return;
                } catch (Exception e2) {
                    if (TimeUtils.isSameGeneration(id2, authManager2.currentGeneration())) {
                        e2.getMessage();
                        handler.deliver(null);
                        return;
                    }
                    return;
                }
            case 4:
                // Only 2xx counts as ensured: 204 gives true, while 409 or 302 gives false. The
                // response is closed right after its code is read, so the body is never consumed.
                int code = response.code();
                response.close();
                PurchaseLinkService service = (PurchaseLinkService) source;
                String customerId = (String) payload;
                boolean ensured = code >= 200 && code < 300;
                PurchaseLinkService.postToMain(service, requestId, () -> onEnsureAnswer(service, customerId, ensured));
                return;
            default:
                // parsed stays null when the answer is not successful, has no body, or fails to
                // parse; the runnable is posted in each of these cases too.
                AcquisitionHelper parsed = null;
                try (Response closable = response) {
                    boolean successful = response.isSuccessful();
                    ResponseBody body = response.body();
                    if (successful && body != null) {
                        parsed = AcquisitionHelper.fromJson(new JSONObject(body.string()));
                    }
                } catch (Exception e3) {
                    e3.getMessage();
                }
                PurchaseLinkService.postToMain((PurchaseLinkService) payload, requestId, new SwitchRunnable(this, parsed, (LinkResolveListener) source, 15));
                return;
        }
    }

    /**
     * Kind 4's answer, on the main thread for the generation of the request. For a customer who is
     * no longer the signed-in one nothing happens. A 2xx answer clears the owed registration
     * (hp_ensure_customer_pending) and the retry counter; any other answer or a failed call marks
     * it owed, and tries again after 5, 10 and 20 s. After that, resumePendingWork retries it.
     */
    public static void onEnsureAnswer(PurchaseLinkService service, String customerId, boolean ensured) {
        if (!PurchaseLinkService.isCurrentCustomer(customerId)) {
            return;
        }
        if (ensured) {
            MMKV.defaultMMKV().removeValueForKey("hp_ensure_customer_pending");
            service.retryAttempts = 0;
            return;
        }
        // The pending key is written before the attempt limit is checked, so it stays set once the
        // retries run out.
        MMKV.defaultMMKV().encode("hp_ensure_customer_pending", customerId);
        int attempt = service.retryAttempts;
        if (attempt < 3) {
            // The counter rises before the retry is scheduled: attempt 0 waits 1 × 5000 ms,
            // attempt 1 waits 10000 ms and attempt 2 waits 20000 ms; at 3 nothing more is posted.
            service.retryAttempts = attempt + 1;
            service.mainHandler.postDelayed(() -> service.ensureCustomer(customerId), (1L << attempt) * 5000L);
        }
    }

    /**
     * Kind 5 stores the service as payload and the listener as source, the reverse of kind 4's
     * layout.
     */
    public OfferRequestCallback(PurchaseLinkService purchaseLinkService, long id, LinkResolveListener linkResolveListener) {
        kind = 5;
        payload = purchaseLinkService;
        requestId = id;
        source = linkResolveListener;
    }

    public OfferRequestCallback(PurchaseLinkService purchaseLinkService, long id, String str) {
        kind = 4;
        source = purchaseLinkService;
        requestId = id;
        payload = str;
    }
}
