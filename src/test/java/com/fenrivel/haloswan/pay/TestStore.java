/*
 * Replaces the Play billing client with an in-memory one whose state lives in static fields. A
 * test sets what the next purchase holds and reads back what the app did. startConnection marks
 * the client ready, and product queries always answer with three subscription plans built by plan.
 * launchBillingFlow builds a purchase through purchase, adds it to owned and reports it to the
 * listener given to the constructor. Each answer is posted through a main-looper Handler, so
 * callbacks run only when the test lets that looper run.
 */
package com.fenrivel.haloswan.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Play store that sells the app's plans and takes payment, for tests only (this machine has no
 * Play store): set PayManager.clientFactory = TestStore::new before the app connects. A purchase
 * flow answers with a purchase of product for the account ids the app put in its flow params.
 */
public final class TestStore extends BillingClient {
    /** What the next purchase flow buys, and the purchase token it gets. */
    public static String product = "one_year_v2";
    /**
     * Read by purchase each time it builds one, so a change affects only later purchases; nothing
     * here changes it, so repeated launches give purchases with the same token.
     */
    public static String token = "test-token-1";
    /**
     * Every purchase a flow has made, in launch order; static, so it spans all instances and
     * nothing here clears it. queryPurchasesAsync answers with a copy of it.
     */
    public static final List<Purchase> owned = new ArrayList<>();
    /**
     * Purchase tokens in the order acknowledgePurchase received them; the purchases in owned keep
     * the acknowledged flag they were built with.
     */
    public static final List<String> acknowledged = new ArrayList<>();
    /**
     * Counts launchBillingFlow calls, including those whose purchase could not be built, since it
     * is raised before the try.
     */
    public static int launches;

    final PurchasesUpdatedListener listener;
    /**
     * Answers posted here arrive after the calling method returns, in the order they were posted.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by startConnection and cleared by endConnection; isReady and getConnectionState report
     * it.
     */
    boolean ready;

    public TestStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The OK result every answer here carries; no method reports an error code.
     */
    static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    /**
     * Builds a subscription with two offers on basePlan. The first is a base offer with one phase
     * at micros repeating without end (recurrenceMode 1, billingCycleCount 0). The second is
     * tagged winback, with a first phase at micros / 2 for one cycle before the full price: for
     * the yearly plan, 29990000 gives 14995000. The id serves as product id, title and name.
     */
    static ProductDetails plan(String id, String basePlan, String period, String price, long micros) throws Exception {
        String json = "{\"productId\":\"" + id + "\",\"type\":\"subs\",\"title\":\"" + id + "\",\"name\":\"" + id
                + "\",\"description\":\"\",\"skuDetailsToken\":\"sdt\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"" + basePlan
                + "\",\"offerIdToken\":\"ot-" + id + "\",\"offerTags\":[],\"pricingPhases\":[{\"priceAmountMicros\":" + micros
                + ",\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"" + price + "\",\"billingPeriod\":\"" + period
                + "\",\"recurrenceMode\":1,\"billingCycleCount\":0}]}"
                // Each plan also has a winback offer on its base plan (the home offer's): half the price for one period.
                + ",{\"basePlanId\":\"" + basePlan + "\",\"offerId\":\"winback\",\"offerIdToken\":\"wt-" + id + "\",\"offerTags\":[\"winback\"],\"pricingPhases\":["
                + "{\"priceAmountMicros\":" + micros / 2 + ",\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"half\",\"billingPeriod\":\"" + period
                + "\",\"recurrenceMode\":2,\"billingCycleCount\":1},{\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"" + price
                + "\",\"billingPeriod\":\"" + period + "\",\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}";
        // ProductDetails is built from the JSON through its declared String constructor, made
        // accessible by reflection; any failure is thrown to the caller.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json);
    }

    /**
     * Reads a field declared on the object's own class, not an inherited one, and casts it to
     * String; a missing field or a value of another type throws.
     */
    static String field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(o);
    }

    @Override public int getConnectionState() { return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED; }
    @Override public boolean isReady() { return ready; }
    @Override public BillingResult isFeatureSupported(String feature) { return ok(); }
    /**
     * ready is true at once, before the setup callback has run on the main looper.
     */
    @Override public void startConnection(BillingClientStateListener l) { ready = true; main.post(() -> l.onBillingSetupFinished(ok())); }
    @Override public void endConnection() { ready = false; }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        // The params are not read: every query gets the same weekly, monthly and yearly plans,
        // with no unfetched products.
        main.post(() -> {
            try {
                List<ProductDetails> list = new ArrayList<>();
                list.add(plan("one_week_v2", "weekly", "P1W", "$1.99", 1990000L));
                list.add(plan("one_month_v2", "monthly", "P1M", "$4.99", 4990000L));
                list.add(plan("one_year_v2", "yearly", "P1Y", "$29.99", 29990000L));
                l.onProductDetailsResponse(ok(), QueryProductDetailsResult.create(list, Collections.emptyList()));
            } catch (Exception e) {
                // This surfaces while the main looper runs the posted task, not from
                // queryProductDetailsAsync itself.
                throw new AssertionError(e);
            }
        });
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        // The copy of owned is taken when the posted task runs, so a purchase added between this
        // call and the looper run is included.
        main.post(() -> l.onQueryPurchasesResponse(ok(), new ArrayList<>(owned)));
    }

    /** A purchase of product with token for these account ids (as the app's flow params set them). */
    public static Purchase purchase(String accountId, String profileId, boolean acknowledged) throws Exception {
        // Built from the current product, token and clock, with purchaseState 0, quantity 1 and
        // the fixed signature sig; the two ids go into the account and profile id fields
        // unchanged.
        return new Purchase("{\"orderId\":\"GPA.0000-1\",\"packageName\":\"com.fenrivel.haloswan\",\"productIds\":[\"" + product
                + "\"],\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"" + token
                + "\",\"quantity\":1,\"autoRenewing\":true,\"acknowledged\":" + acknowledged
                + ",\"obfuscatedAccountId\":\"" + accountId + "\",\"obfuscatedProfileId\":\"" + profileId + "\"}", "sig");
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launches++;
        try {
            // The flow params' declared fields zzb and zzc are read as account id and profile id;
            // the new purchase starts unacknowledged.
            Purchase purchase = purchase(field(params, "zzb"), field(params, "zzc"), false);
            // Added before the listener hears of it, so a purchase query made in the update
            // callback already sees it.
            owned.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // OK comes back at once; the purchase reaches the listener only when the main looper runs.
        return ok();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        // Recorded at call time, while the OK answer waits for the looper; the matching purchase
        // in owned is left unchanged.
        acknowledged.add(params.getPurchaseToken());
        main.post(() -> l.onAcknowledgePurchaseResponse(ok()));
    }

    @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        // No message is due: the answer the store gives then.
        main.post(() -> l.onInAppMessageResponse(new com.android.billingclient.api.InAppMessageResult(0, null)));
        return ok();
    }
    @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
    @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return ok(); }
    @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return ok(); }
    @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
    @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
    @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
    @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
}
