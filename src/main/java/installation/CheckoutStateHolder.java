package installation;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;
import java.util.LinkedHashSet;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.model.HaloServer;

import app.auth.AuthManager;
import app.billing2.HomeOffer;
import app.billing2.Identity;
import app.billing2.ResultListener;
import app.dispatch3.SwitchRunnable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * State of one job, chosen by kind. Kind 26 is the best-location ping of a server list (payload
 * the servers, target the ResultCallback that gets them back); kind 27 a ping of the location
 * screen (target the screen, payload the update of its pings, an HttpRequestBuilder); kind 3 the
 * persisted checkout analytics state (CheckoutStore): the pending attempt and the completion keys;
 * kind 9 the home-offer fetcher of HomeOfferRepository (payload the billing backend's OkHttpClient,
 * target the AuthManager): GET host.api.example + home_offer_path (setting file) for the device,
 * with the signed-in client's bearer token for an account.
 */
public final class CheckoutStateHolder {
    public final int kind;
    public final Object payload;
    public final Object target;
    /** Kind 3: the pending checkout.CacheEntry, or null. */
    public Object pending;
    /** Kind 3: the completion keys, a LinkedHashSet of SHA-256 hex strings. */
    public Object completedKeys;

    public CheckoutStateHolder(int kind) {
        this.kind = kind;
        this.payload = null;
        this.target = null;
        this.completedKeys = new LinkedHashSet<String>();
    }

    public CheckoutStateHolder(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    public CheckoutStateHolder(int kind, Object target, Object payload, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /** Kind 9: fetches the home offer of the identity; the listener gets it on an HTTP thread. */
    public void fetch(Identity identity, ResultListener listener) {
        requestOffer(identity, listener, false);
    }

    /**
     * Kind 9: fetches the offer again right before its purchase (the payment screen's home-offer
     * button), asking the backend not to answer from a cache.
     */
    public void revalidate(Identity identity, ResultListener listener) {
        requestOffer(identity, listener, true);
    }

    /**
     * A 2xx answer is the offer's JSON (an empty body counts as no offer: show false); any other
     * status, a transport failure or unreadable JSON goes to onError.
     */
    public void requestOffer(Identity identity, ResultListener listener, boolean revalidate) {
        String url = SwanApplication.getInstance().configLoader.get("host.api.example", "https://api.example")
                + SwanApplication.getInstance().configLoader.get("home_offer_path", "/api/v1/app/home-offer")
                + "?deviceId=" + Uri.encode(identity.deviceId == null ? "" : identity.deviceId)
                + (revalidate ? "&revalidate=true" : "");
        Request.Builder builder = new Request.Builder().url(url).header("X-Product-Id", "YOUR_PRODUCT_ID").get();
        if (revalidate) {
            builder.header("Cache-Control", "no-cache");
        }
        // An account's offer needs its token: the AuthManager's client adds it.
        OkHttpClient client = identity.authenticated && ((AuthManager) target).isLoggedIn()
                ? AuthManager.getHttpClient() : (OkHttpClient) payload;
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                HomeOffer offer;
                try (Response closable = response) {
                    if (!response.isSuccessful()) {
                        throw new IOException("home offer answered " + response.code());
                    }
                    ResponseBody body = response.body();
                    String text = body != null ? body.string() : "";
                    offer = new HomeOffer(text.trim().isEmpty() ? new JSONObject() : new JSONObject(text), false);
                } catch (Exception e) {
                    listener.onError(e);
                    return;
                }
                listener.onSuccess(offer);
            }
        });
    }

    /**
     * One server's ping has finished. For kind 27 its result is published on the screen's thread
     * (SwitchRunnable 20); kind 26 takes the results only once all are in.
     */
    public void reportServer(HaloServer server) {
        switch (kind) {
            case 27:
                ((Activity) target).runOnUiThread(new SwitchRunnable(this, payload, server, 20));
                return;
        }
    }
}
