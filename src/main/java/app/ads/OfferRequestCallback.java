package app.ads;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferRepository;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.acquisition.AcquisitionHelper;
import app.auth.AuthManager;
import app.authflow.DispatchTask;
import app.base2.ExceptionLogger;
import app.billing2.HomeOffer;
import app.dispatch3.SwitchRunnable;
import app.dispatch5.TaskDispatcher;
import app.pendinglink.LinkResolveListener;
import app.teltetor.TimeUtils;
import app.ui.handlers.AccountDeletionCallback;
import util.functional.TimeSupplier;
import jsonresult.JsonResultHandler;
import relink.RelinkTask;

import java.io.IOException;

import org.json.JSONObject;

/**
 * One callback type serves several requests, chosen by kind. Kinds 1 and 2 take a TimeSupplier
 * source wrapping an AuthManager. Kind 4 has a PurchaseLinkService source and a String payload.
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
    public final Object source;
    public final Object payload;

    public OfferRequestCallback(long requestId, Object source, Object payload, int kind) {
        this.kind = kind;
        this.requestId = requestId;
        this.source = source;
        this.payload = payload;
    }

    /** Creates a callback for a home offer status request. */
    public static OfferRequestCallback ofStatus(HomeOfferRepository.Status status) {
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
                // A result is dropped if the generation changed after the request, so stale
                // outcomes never reach the callback.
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
                // Failures for kinds 4 and 5 are handed to the main thread, not handled on the
                // HTTP thread.
                PurchaseLinkService.postToMain((PurchaseLinkService) source, requestId, new DispatchTask(this, (String) payload, exc));
                return;
            default:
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
                // try-with-resources closes the response on every path, early returns included.
                try (Response closable = response) {
                    if (TimeUtils.isSameGeneration(id, authManager.currentGeneration())) {
                        if (response.isSuccessful()) {
                            // Checked again right before delivering, because the generation can
                            // move while the response is handled.
                            if (TimeUtils.isSameGeneration(id, authManager.currentGeneration())) {
                                callback.retry(true);
                            }
                        } else {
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
                        // A missing body counts as empty text. A successful empty body delivers an
                        // empty JSONObject; any unsuccessful response delivers null.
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
                // The code is read before close. The main-thread task gets only the code and
                // payload, never the open response.
                int code = response.code();
                response.close();
                PurchaseLinkService.postToMain((PurchaseLinkService) source, requestId, new RelinkTask(this, (String) payload, code, 10));
                return;
            default:
                // parsed stays null on an unsuccessful response, a missing body or a parse error.
                // The task is posted either way.
                AcquisitionHelper parsed = null;
                try (Response closable = response) {
                    boolean successful = response.isSuccessful();
                    ResponseBody body = response.body();
                    if (successful && body != null) {
                        parsed = AcquisitionHelper.fromJson(new JSONObject(body.string()));
                    }
                } catch (Exception e3) {
                    e3.getMessage();
                    int i2 = ExceptionLogger.DEFAULT_LEVEL;
                }
                PurchaseLinkService.postToMain((PurchaseLinkService) payload, requestId, new SwitchRunnable(this, parsed, (LinkResolveListener) source, 15));
                return;
        }
    }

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
