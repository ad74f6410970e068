package app.auth;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the answer of GET /api/v1/app/me/subscriptions, a JSON array of subscriptions, for
 * AuthManager.fetchSubscriptions. The listener gets the parsed list on the network thread, or null
 * when the call fails, the answer is not 2xx or its body is not such an array.
 */
public final class SubscriptionsCallback implements Callback {
    public final SubscriptionsListener listener;

    public SubscriptionsCallback(SubscriptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.getMessage();
        this.listener.onSubscriptions(null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        ArrayList<SubscriptionInfo2> subscriptions = null;
        try (Response closing = response) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                JSONArray array = new JSONArray(body.string());
                subscriptions = new ArrayList<SubscriptionInfo2>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (item != null) {
                        subscriptions.add(SubscriptionInfo2.fromJson(item));
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
            subscriptions = null;
        }
        this.listener.onSubscriptions(subscriptions);
    }
}
