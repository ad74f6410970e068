package com.fenrivel.haloswan.pay;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import app.auth.AuthManager;
import app.billing.BillingCallback;
import app.billing.BillingOutcome;
import app.billing.HomeOfferLauncher;
import app.billing.OwnedPurchasesListener;
import app.billing.PayTask;
import app.billing.PendingResult;
import app.billing.ProductDetailsListener;
import app.billing.ProductQueryCallback;
import app.billing.PurchaseAckHandler;
import app.billing.PurchaseQueryCallback;
import app.billing.PurchaseQueryRetry;
import app.billing.PurchaseStateReporter;
import app.billing.PurchaseUpdateListener;
import app.billing.PurchasesQueryListener;
import app.billing.PurchasesResponseHandler;
import app.billing.PurchasesResponseListener2;
import app.billing.ResponseMapper;
import app.billing.ResultCallback;
import app.billing.TimeoutTask;
import app.billing2.HomeOfferSpec;
import app.billing2.ItemList;
import app.cache.CacheRecord;
import app.cache.RetryState;
import app.cache2.EntryFactory;
import app.offer.state.OfferStateStore;
import app.teltetor.VpnManager;

/**
 * The billing hub: one Play BillingClient for the process, the product catalogue, the owned
 * purchases, the purchase and home-offer launches, acknowledgement and the premium state they
 * lead to. State is touched on the main thread; every asynchronous answer carries the generation
 * it was started under and is dropped once that generation has moved on.
 */
public final class PayManager {

    /** The subscriptions the catalogue queries. */
    public static final List<String> SUBSCRIPTION_PRODUCT_IDS = Collections.unmodifiableList(
            Arrays.asList("one_week_v2", "one_month_v2", "one_year_v2"));

    /**
     * Builds the BillingClient from the manager's purchase listener; null builds the Play client.
     * Only tests set it.
     */
    public static volatile Function<PurchasesUpdatedListener, BillingClient> clientFactory;

    public static volatile PayManager instance;

    public final Application application;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final PurchaseUpdateListener purchaseUpdateListener = new PurchaseUpdateListener(this);
    public final PurchasesResponseHandler purchasesResponseListener = new PurchasesResponseHandler(this);
    public final OwnedPurchasesListener ownedPurchasesListener = new OwnedPurchasesListener(this);
    public final PurchaseStateReporter purchaseReporter = new PurchaseStateReporter();

    /** Results of billing operations as RetryState (code, message, auth generation). */
    public final MutableLiveData productsSource = new MutableLiveData();
    /** The owned purchases from the last query or purchase update. */
    public final MutableLiveData purchases = new MutableLiveData();
    /** Product details of the catalogue by product id. */
    public final MutableLiveData productDetails = new MutableLiveData();
    public final MutableLiveData productDetailsList = new MutableLiveData();
    /** The billing status (notifyState) as RetryState. */
    public final MutableLiveData state = new MutableLiveData();

    public int statusCode;
    public String statusMessage = "";

    // ── Connection ───────────────────────────────────────────────────────────
    public BillingClient billingClient;
    /** Advanced for every new client; answers of an older client are dropped. */
    public int clientGeneration;
    public boolean connecting;
    public boolean initialSyncDone;
    public final ArrayList<ResultCallback> connectCallbacks = new ArrayList<>();
    public Runnable connectTimeout;

    // ── Catalogue ────────────────────────────────────────────────────────────
    public long productQueryGeneration;
    public boolean productsLoaded;
    public long productsQueriedAt;
    public int selectedPlan = -1;
    /** Plan selected once products load: 0 week, 1 month, 2 year. */
    public int defaultPlan = 1;
    public final ArrayList<ResultCallback> productCallbacks = new ArrayList<>();

    // ── Owned purchases query ────────────────────────────────────────────────
    public long queryToken;
    public long activeQueryTime;
    public long lastQueryTime;
    public boolean queryPending;
    public TimeoutTask queryTimeout;
    public final ArrayList<PurchasesResponseListener2> queryCallbacks = new ArrayList<>();

    // ── Purchase flow ────────────────────────────────────────────────────────
    /** Auth generation the running purchase was launched under; -1 when none. */
    public long purchaseGeneration = -1L;
    public boolean purchaseCompleted;
    public String pendingProductId;
    public final HashSet<String> confirmedTokens = new HashSet<>();

    // ── Restore ──────────────────────────────────────────────────────────────
    public int restoreAttempt;
    public boolean restoring;
    public long restoreRequestId = -1L;
    public long restoreAccountId;

    // ── Home offer ───────────────────────────────────────────────────────────
    public HomeOfferLauncher activeHomeOffer;
    public long homeOfferStamp;

    public PayManager(Application application) {
        this.application = application;
    }

    /**
     * Double-checked locking on the volatile field; the first caller's Application is used. The
     * first call starts the connection, whose first success loads the catalogue and the owned
     * purchases.
     */
    public static PayManager getInstance(Application application) {
        if (instance == null) {
            synchronized (PayManager.class) {
                if (instance == null) {
                    PayManager manager = new PayManager(application);
                    instance = manager;
                    manager.mainHandler.post(new ConnectStart(manager));
                }
            }
        }
        return instance;
    }

    /** Posted by getInstance so the first connection starts on the main thread. */
    public static final class ConnectStart implements Runnable {
        public final PayManager manager;

        public ConnectStart(PayManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            manager.ensureConnected(new BillingCallback(manager, 0), false);
        }
    }

    // ── Status ───────────────────────────────────────────────────────────────

    public static void publish(MutableLiveData target, Object value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.setValue(value);
        } else {
            target.postValue(value);
        }
    }

    /** Sets the billing status: 1 connecting, 2 connected, 3 connect failed, 4 querying, 5 loaded, 6/18 query failed, 100 disconnected, 102 timeout. */
    public final void notifyState(int code, String message) {
        statusCode = code;
        statusMessage = message == null ? "" : message;
        RetryState status = new RetryState(code, statusMessage);
        status.deadline = AuthManager.getInstance().currentGeneration();
        publish(state, status);
    }

    /** Publishes the result of an operation, stamped with the current auth generation. */
    public final void notifyResult(int code, String message) {
        RetryState result = new RetryState(code, message == null ? "" : message);
        result.deadline = AuthManager.getInstance().currentGeneration();
        publish(productsSource, result);
    }

    /** Re-delivers the purchases and the status to their observers, on the main thread. */
    public final void notifyStateChanged() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new PayTask(this, 3));
            return;
        }
        purchases.setValue(purchases.getValue());
        RetryState status = new RetryState(statusCode, statusMessage);
        status.deadline = AuthManager.getInstance().currentGeneration();
        state.setValue(status);
    }

    // ── Connection ───────────────────────────────────────────────────────────

    public final BillingClient newClient() {
        Function<PurchasesUpdatedListener, BillingClient> factory = clientFactory;
        if (factory != null) {
            return factory.apply(purchaseUpdateListener);
        }
        return BillingClient.newBuilder(application)
                .setListener(purchaseUpdateListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * Runs the callback once the client is connected: at once with a ready client, otherwise when
     * the running or a new connection finishes. With reconnect the client is replaced first.
     */
    public final void ensureConnected(ResultCallback callback, boolean reconnect) {
        if (callback != null) {
            connectCallbacks.add(callback);
        }
        BillingClient client = billingClient;
        if (!reconnect && client != null && client.isReady()) {
            finishConnect(clientGeneration, ResponseMapper.buildResult(BillingClient.BillingResponseCode.OK, ""));
            return;
        }
        if (connecting && !reconnect) {
            return;
        }
        if (client != null) {
            try {
                client.endConnection();
            } catch (RuntimeException ignored) {
            }
        }
        BillingClient created = newClient();
        billingClient = created;
        int generation = ++clientGeneration;
        connecting = true;
        notifyState(1, "");
        Runnable timeout = new ConnectTimeout(this, generation);
        connectTimeout = timeout;
        mainHandler.postDelayed(timeout, 30000L);
        try {
            created.startConnection(new ConnectionListener(this, generation));
        } catch (RuntimeException e) {
            finishConnect(generation, ResponseMapper.buildResult(BillingClient.BillingResponseCode.ERROR,
                    "startConnection failed: " + e.getMessage()));
        }
    }

    /** Hands a connection outcome to the waiting callbacks; outcomes of a replaced client are dropped. */
    public final void finishConnect(int generation, BillingResult result) {
        if (generation != clientGeneration) {
            return;
        }
        if (connecting) {
            connecting = false;
            mainHandler.removeCallbacks(connectTimeout);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                notifyState(2, "");
            } else {
                BillingOutcome outcome = ResponseMapper.mapResult(application, result, 101);
                notifyState(3, outcome.message);
            }
        }
        ArrayList<ResultCallback> waiting = new ArrayList<>(connectCallbacks);
        connectCallbacks.clear();
        for (ResultCallback callback : waiting) {
            callback.onResult(result);
        }
    }

    /** Drops a connection that does not answer; its callbacks get SERVICE_TIMEOUT. */
    public final void cancelConnect() {
        BillingClient client = billingClient;
        int generation = clientGeneration;
        if (client != null) {
            try {
                client.endConnection();
            } catch (RuntimeException ignored) {
            }
        }
        billingClient = null;
        finishConnect(generation, ResponseMapper.buildResult(-3, "billing connection cancelled"));
        clientGeneration++;
        connecting = false;
    }

    public static final class ConnectionListener implements BillingClientStateListener {
        public final PayManager manager;
        public final int generation;

        public ConnectionListener(PayManager manager, int generation) {
            this.manager = manager;
            this.generation = generation;
        }

        @Override
        public void onBillingSetupFinished(BillingResult result) {
            manager.mainHandler.post(new ConnectResult(manager, generation, result));
        }

        @Override
        public void onBillingServiceDisconnected() {
            manager.mainHandler.post(new ConnectResult(manager, generation, null));
        }
    }

    /** Main-thread step of a connection answer; a null result is a disconnect. */
    public static final class ConnectResult implements Runnable {
        public final PayManager manager;
        public final int generation;
        public final BillingResult result;

        public ConnectResult(PayManager manager, int generation, BillingResult result) {
            this.manager = manager;
            this.generation = generation;
            this.result = result;
        }

        @Override
        public void run() {
            PayManager manager = this.manager;
            if (result != null) {
                manager.finishConnect(generation, result);
                return;
            }
            if (generation != manager.clientGeneration) {
                return;
            }
            // Nothing reconnects here: the next operation reconnects through ensureConnected.
            if (manager.connecting) {
                manager.finishConnect(generation, ResponseMapper.buildResult(
                        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing service disconnected"));
            }
            manager.notifyState(100, manager.application.getString(R.string.pay_google_service_disconnection));
        }
    }

    public static final class ConnectTimeout implements Runnable {
        public final PayManager manager;
        public final int generation;

        public ConnectTimeout(PayManager manager, int generation) {
            this.manager = manager;
            this.generation = generation;
        }

        @Override
        public void run() {
            PayManager manager = this.manager;
            if (generation == manager.clientGeneration && manager.connecting) {
                manager.notifyState(102, manager.application.getString(R.string.pay_purchase_timeout));
                manager.cancelConnect();
            }
        }
    }

    // ── Catalogue ────────────────────────────────────────────────────────────

    /**
     * Loads the subscription catalogue; the callback gets the query result once the products are
     * applied. Loaded products are reused unless force is set.
     */
    public final void loadProducts(boolean force, ResultCallback callback) {
        if (callback != null) {
            productCallbacks.add(callback);
        }
        if (!force && productsLoaded && productDetails.getValue() != null) {
            deliverProductCallbacks(ResponseMapper.buildResult(BillingClient.BillingResponseCode.OK, ""));
            return;
        }
        long token = ++productQueryGeneration;
        ensureConnected(new ProductQueryCallback(this, token, true), false);
    }

    /** Applies the products of the current catalogue query; answers of an older query are dropped. */
    public final void deliverProductDetails(long requestToken, BillingResult result, List details) {
        if (requestToken != productQueryGeneration) {
            return;
        }
        new ProductDetailsListener(this).onProductDetailsResponse(result,
                QueryProductDetailsResult.create(details == null ? Collections.emptyList() : details,
                        Collections.emptyList()));
        deliverProductCallbacks(result);
    }

    public final void deliverProductCallbacks(BillingResult result) {
        ArrayList<ResultCallback> waiting = new ArrayList<>(productCallbacks);
        productCallbacks.clear();
        for (ResultCallback callback : waiting) {
            callback.onResult(result);
        }
    }

    /** The offer a tier is sold with: the base plan's own offer, else the first one. */
    public static ProductDetails.SubscriptionOfferDetails selectOffer(ProductDetails details) {
        List<ProductDetails.SubscriptionOfferDetails> offers = details == null ? null : details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (offer.getOfferId() == null) {
                return offer;
            }
        }
        return offers.get(0);
    }

    /** The last (recurring) pricing phase of an offer. */
    public static ProductDetails.PricingPhase basePhase(ProductDetails.SubscriptionOfferDetails offer) {
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    /** Offer token, offer id and pricing phases of the tier's product; null while not loaded. */
    public final PendingResult pendingFor(TierResolver.Tier tier) {
        Map map = (Map) productDetails.getValue();
        if (map == null || tier == null) {
            return null;
        }
        ProductDetails details = (ProductDetails) map.get(TierResolver.productIdOf(tier, false));
        ProductDetails.SubscriptionOfferDetails offer = selectOffer(details);
        if (offer == null) {
            return null;
        }
        String tag = offer.getOfferId() != null ? offer.getOfferId() : offer.getBasePlanId();
        return new PendingResult(offer.getOfferToken(), tag,
                new ItemList(offer.getPricingPhases().getPricingPhaseList()));
    }

    /** Token of the owned subscription a purchase of this plan and tier replaces, or null. */
    public final String priceFor(String planId, TierResolver.Tier tier) {
        return findReplacementToken((List) purchases.getValue(), planId, tier);
    }

    /** Prices, periods and offer tokens of the week, month and year products. */
    public final SubscriptionInfo buildSubscriptionInfo(Map products) {
        SubscriptionInfo info = new SubscriptionInfo();
        info.userType = findActivePurchase((List) purchases.getValue()) != null ? "NORMAL" : "NEW_USER";
        if (products == null) {
            return info;
        }
        for (String productId : SUBSCRIPTION_PRODUCT_IDS) {
            ProductDetails details = (ProductDetails) products.get(productId);
            ProductDetails.SubscriptionOfferDetails offer = selectOffer(details);
            if (offer == null) {
                continue;
            }
            ProductDetails.PricingPhase base = basePhase(offer);
            if (base == null) {
                continue;
            }
            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
            boolean freeTrial = false;
            for (ProductDetails.PricingPhase phase : phases) {
                if (phase.getPriceAmountMicros() == 0L) {
                    freeTrial = true;
                }
            }
            if (TextUtils.isEmpty(info.priceCurrencyCode)) {
                info.priceCurrencyCode = base.getPriceCurrencyCode();
            }
            String title = base.getFormattedPrice();
            String offerType = offer.getOfferId() == null ? "NORMAL" : offer.getOfferId();
            if ("one_week_v2".equals(productId)) {
                info.weekTitle = title;
                info.weekFormattedPrice = base.getFormattedPrice();
                info.weekBillingPeriod = base.getBillingPeriod();
                info.weekPriceMicros = base.getPriceAmountMicros();
                info.weekOfferToken = offer.getOfferToken();
                info.weekOfferType = offerType;
            } else if ("one_month_v2".equals(productId)) {
                info.monthTitle = title;
                info.monthFormattedPrice = base.getFormattedPrice();
                info.monthBillingPeriod = base.getBillingPeriod();
                info.monthPriceMicros = base.getPriceAmountMicros();
                info.originalPriceMonthMicros = base.getPriceAmountMicros();
                info.monthOfferToken = offer.getOfferToken();
                info.monthOfferType = offerType;
                info.monthHasFreeTrial = freeTrial;
                info.monthPricing = new ItemList(phases);
            } else {
                info.yearTitle = title;
                info.yearFormattedPrice = base.getFormattedPrice();
                info.yearBillingPeriod = base.getBillingPeriod();
                info.yearPriceMicros = base.getPriceAmountMicros();
                info.originalPriceYearMicros = base.getPriceAmountMicros();
                info.yearOfferToken = offer.getOfferToken();
                info.yearOfferType = offerType;
                info.yearHasFreeTrial = freeTrial;
                info.yearPricing = new ItemList(phases);
            }
        }
        // Savings against the week price scaled to 4.348 weeks a month and 52.178 weeks a year.
        if (info.weekPriceMicros > 0L) {
            if (info.monthPriceMicros > 0L) {
                double base = info.weekPriceMicros * 4.348214285714286;
                info.savePercentMonth = Math.max(0, (int) Math.floor((base - info.monthPriceMicros) / base * 100.0));
                info.saveAmountMonthMicros = Math.max(0L, (long) base - info.monthPriceMicros);
            }
            if (info.yearPriceMicros > 0L) {
                double base = info.weekPriceMicros * 52.17857142857143;
                info.savePercentYear = Math.max(0, (int) Math.floor((base - info.yearPriceMicros) / base * 100.0));
                info.saveAmountYearMicros = Math.max(0L, (long) base - info.yearPriceMicros);
            }
        }
        return info;
    }

    /**
     * Pricing phases of the home offer's product (planId), base plan (productId) and offer
     * (priceText; none for the base plan's own offer). Empty when the offer is not sold.
     */
    public static ItemList toItemList(HomeOfferSpec spec, List<ProductDetails> details) {
        if (spec == null || details == null) {
            return ItemList.empty();
        }
        for (ProductDetails product : details) {
            if (product == null || !TextUtils.equals(spec.planId, product.getProductId())) {
                continue;
            }
            List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
            if (offers == null) {
                continue;
            }
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (TextUtils.equals(spec.productId, offer.getBasePlanId())
                        && TextUtils.equals(spec.priceText, offer.getOfferId())) {
                    return new ItemList(offer.getPricingPhases().getPricingPhaseList());
                }
            }
        }
        return ItemList.empty();
    }

    // ── Owned purchases ──────────────────────────────────────────────────────

    /**
     * Queries the owned subscriptions and applies them; the callback gets the answer. A query
     * already running serves the callback unless force starts a new one.
     */
    public final void refreshPurchases(boolean force, PurchasesResponseListener2 callback) {
        if (callback != null) {
            queryCallbacks.add(callback);
        }
        if (queryPending && !force) {
            return;
        }
        long now = System.currentTimeMillis();
        long token = ++queryToken;
        queryPending = true;
        activeQueryTime = now;
        lastQueryTime = now;
        TimeoutTask previous = queryTimeout;
        if (previous != null) {
            mainHandler.removeCallbacks(previous);
        }
        TimeoutTask timeout = new TimeoutTask(this, token, now, 0);
        queryTimeout = timeout;
        mainHandler.postDelayed(timeout, 30000L);
        ensureConnected(new PurchaseQueryCallback(this, now, 0, new PurchasesQueryListener(this, now, token)), false);
    }

    /**
     * Refreshes the owned purchases. While a query runs the refresh waits for it and then starts a
     * new one, unless another query was started meanwhile.
     */
    public final void refresh() {
        if (queryPending) {
            queryCallbacks.add(new PurchaseQueryRetry(this, System.currentTimeMillis()));
            return;
        }
        refreshPurchases(false, null);
    }

    /** Answer of the current purchases query (or its timeout): applied, then handed to the callbacks. */
    public final void onPurchasesQueried(long queryTime, long token, BillingResult result, List list) {
        if (token != queryToken || !queryPending) {
            return;
        }
        List owned = list == null ? Collections.emptyList() : list;
        purchasesResponseListener.onQueryPurchasesResponse(result, owned);
        ownedPurchasesListener.onPurchases(result, owned);
        ArrayList<PurchasesResponseListener2> waiting = new ArrayList<>(queryCallbacks);
        queryCallbacks.clear();
        onQueryFinished();
        for (PurchasesResponseListener2 callback : waiting) {
            callback.onPurchasesResponse(result, owned);
        }
    }

    public final void onQueryFinished() {
        queryPending = false;
        TimeoutTask timeout = queryTimeout;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
            queryTimeout = null;
        }
    }

    /** Publishes the owned purchases of a query and acknowledges the purchased, unacknowledged ones. */
    public static void handlePurchases(PayManager manager, List list) {
        applyPurchaseList(manager, list, manager.restoring);
    }

    /** Purchase-flow update: the purchases are published, linked once acknowledged, and acknowledged. */
    public static void processPurchases(PayManager manager, List list) {
        if (list == null) {
            manager.refreshPurchases(false, null);
            return;
        }
        applyPurchaseList(manager, list, true);
    }

    public static void applyPurchaseList(PayManager manager, List list, boolean fromUser) {
        if (list == null) {
            return;
        }
        publish(manager.purchases, new ArrayList(list));
        manager.mainHandler.post(new PayTask(manager, 2));
        long generation = AuthManager.getInstance().currentGeneration();
        String deviceId = VpnManager.getInstance().settings.deviceId;
        boolean loggedIn = AuthManager.getInstance().isLoggedIn();
        for (Object item : list) {
            Purchase purchase = (Purchase) item;
            if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                    || purchase.isAcknowledged()) {
                continue;
            }
            String token = purchase.getPurchaseToken();
            if (fromUser && !TextUtils.isEmpty(token)) {
                // The link state is recorded now; the link request goes out once the purchase is
                // acknowledged (PurchaseConfirmTask). Purchase links carry epoch 0.
                ((ConcurrentHashMap) PurchaseLinkService.getInstance().tokenStates.entries)
                        .compute(token, new EntryFactory(loggedIn, generation, 0L));
            }
            manager.acknowledgePurchase(purchase, 0, fromUser, isOwnedBy(purchase, deviceId), generation);
        }
    }

    /**
     * Acknowledges a purchase; PurchaseConfirmTask retries transient failures at 2, 4 and 8 s.
     * persistLocal marks a user-started purchase or restore, owned a purchase made for this device.
     */
    public final void acknowledgePurchase(Purchase purchase, int attempt, boolean persistLocal, boolean owned, long generation) {
        BillingClient client = billingClient;
        if (client == null) {
            return;
        }
        if (attempt == 0) {
            notifyState(8, "");
        }
        String token = purchase.getPurchaseToken();
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
        try {
            client.acknowledgePurchase(params, new PurchaseAckHandler(this, purchase, generation, token, persistLocal, owned, attempt));
        } catch (RuntimeException e) {
            new PurchaseAckHandler(this, purchase, generation, token, persistLocal, owned, attempt)
                    .onAcknowledgePurchaseResponse(ResponseMapper.buildResult(BillingClient.BillingResponseCode.ERROR,
                            "acknowledgePurchase failed to start"));
        }
    }

    /**
     * The record posted for a purchase: its token (name, as the link events name it), its first
     * product (tag), purchase time and the auth generation.
     */
    public static CacheRecord toRecord(Purchase purchase, long generation) {
        CacheRecord record = new CacheRecord();
        List<String> products = purchase.getProducts();
        String productId = products == null || products.isEmpty() ? "" : products.get(0);
        record.name = purchase.getPurchaseToken();
        record.tag = productId;
        record.summary = purchase.getOrderId();
        record.count = purchase.getQuantity();
        record.updatedAt = purchase.getPurchaseTime();
        record.expiresAt = generation;
        record.enabled = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged();
        return record;
    }

    /** Applies a purchase as the premium plan of this device and posts its record. */
    public static void applyPurchase(PayManager manager, CacheRecord record) {
        VpnManager.getInstance().planKey = record.tag == null ? "" : record.tag;
        EventBus.getDefault().post(record);
        manager.notifyStateChanged();
    }

    /** A purchase made for this device: enabled, then applied as premium. */
    public static void applyOwnedPurchase(PayManager manager, CacheRecord record) {
        record.enabled = true;
        applyPurchase(manager, record);
    }

    /** No live purchase: the premium plan is cleared. */
    public static void revokePro(PayManager manager) {
        VpnManager.getInstance().planKey = "";
        manager.notifyStateChanged();
    }

    /** Answer of the purchase flow from an earlier session: closes the flow. */
    public final void resetPurchaseFlow() {
        purchaseGeneration = -1L;
        purchaseCompleted = false;
        pendingProductId = null;
    }

    // ── Purchase and offer launch ────────────────────────────────────────────

    /** Flow params with the device id as obfuscated account id and "device:" + id as profile id, as the ownership check reads them. */
    public static BillingFlowParams.Builder flowParams(ProductDetails details, String offerToken) {
        BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        if (!TextUtils.isEmpty(offerToken)) {
            product.setOfferToken(offerToken);
        }
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(product.build()));
        String deviceId = VpnManager.getInstance().settings.deviceId;
        if (!TextUtils.isEmpty(deviceId)) {
            builder.setObfuscatedAccountId(deviceId);
            builder.setObfuscatedProfileId("device:" + deviceId);
        }
        return builder;
    }

    /** Replacement of the owned purchase with this token: an upgrade prorates, a downgrade is deferred. */
    public final BillingFlowParams.SubscriptionUpdateParams updateParams(String oldPurchaseToken, String productId, TierResolver.Tier tier) {
        if (TextUtils.isEmpty(oldPurchaseToken)) {
            return null;
        }
        int currentRank = 0;
        List owned = (List) purchases.getValue();
        if (owned != null) {
            for (Object item : owned) {
                Purchase purchase = (Purchase) item;
                if (oldPurchaseToken.equals(purchase.getPurchaseToken())) {
                    currentRank = purchaseRank(purchase);
                }
            }
        }
        int mode = tierRank(productId, tier) > currentRank
                ? BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                : BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED;
        return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(mode)
                .build();
    }

    /**
     * Launches the Play purchase of a tier with the given offer token, replacing the owned
     * subscription with oldPurchaseToken when there is one. The callback gets the launch result.
     */
    public final void startPurchase(AppCompatActivity activity, TierResolver.Tier tier, String offerToken,
                                    String oldPurchaseToken, ItemList pricing, ResultCallback callback) {
        String productId = TierResolver.productIdOf(tier, false);
        Map map = (Map) productDetails.getValue();
        ProductDetails details = map == null ? null : (ProductDetails) map.get(productId);
        BillingResult result;
        if (details == null) {
            notifyResult(14, application.getString(R.string.pay_purchase_not_exist));
            result = ResponseMapper.buildResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "product " + productId + " not loaded");
        } else {
            BillingFlowParams.Builder builder = flowParams(details, offerToken);
            BillingFlowParams.SubscriptionUpdateParams update = updateParams(oldPurchaseToken, productId, tier);
            if (update != null) {
                builder.setSubscriptionUpdateParams(update);
            }
            result = launch(activity, builder.build(), productId);
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /** Launches a billing flow for the product; a failure to launch is published as a result. */
    public final BillingResult launch(AppCompatActivity activity, BillingFlowParams params, String productId) {
        BillingClient client = billingClient;
        BillingResult result;
        if (client == null || !client.isReady()) {
            result = ResponseMapper.buildResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient is not ready");
        } else {
            pendingProductId = productId;
            purchaseCompleted = false;
            purchaseGeneration = AuthManager.getInstance().currentGeneration();
            notifyState(11, "");
            try {
                result = client.launchBillingFlow(activity, params);
            } catch (RuntimeException e) {
                result = ResponseMapper.buildResult(BillingClient.BillingResponseCode.ERROR, "launchBillingFlow failed: " + e.getMessage());
            }
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            BillingOutcome outcome = ResponseMapper.mapResult(application, result, 101);
            notifyResult(outcome.errorCode, outcome.message);
        }
        return result;
    }

    /**
     * Launches the home offer's product (planId) with the offer of its base plan (productId) and
     * offer id (priceText). The callback gets the launch result.
     */
    public static void launchOffer(PayManager manager, AppCompatActivity activity, HomeOfferSpec spec,
                                   ProductDetails details, OfferStateStore logger, ResultCallback callback) {
        String offerToken = null;
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (TextUtils.equals(spec.productId, offer.getBasePlanId())
                        && TextUtils.equals(spec.priceText, offer.getOfferId())) {
                    offerToken = offer.getOfferToken();
                }
            }
        }
        BillingResult result;
        if (offerToken == null) {
            logger.setFailureReason("product_unavailable");
            result = ResponseMapper.buildResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "offer not found");
        } else {
            BillingFlowParams.Builder builder = flowParams(details, offerToken);
            Purchase owned = findPrimaryPurchase((List) manager.purchases.getValue());
            if (spec.replacementPolicy() != com.fenrivel.haloswan.pay.homeoffer.HomeOfferPurchaseSpec.ReplacementPolicy.NONE
                    && owned != null) {
                BillingFlowParams.SubscriptionUpdateParams update = manager.updateParams(owned.getPurchaseToken(),
                        details.getProductId(), TierResolver.tierOf(details.getProductId()));
                if (update != null) {
                    builder.setSubscriptionUpdateParams(update);
                }
            }
            result = manager.launch(activity, builder.build(), details.getProductId());
            logger.setBillingCode(result.getResponseCode());
        }
        callback.onResult(result);
    }

    /** After a launch failed inside the launcher the client is dropped; the next operation reconnects. */
    public final void handleLaunchFailure() {
        cancelConnect();
    }

    // ── Purchase selection ───────────────────────────────────────────────────

    /** Owned by this device: obfuscated account id == device id or profile id == "device:" + id. */
    public static boolean isOwnedBy(Purchase purchase, String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        if (ids == null) {
            return false;
        }
        return deviceId.equals(ids.getObfuscatedAccountId()) || ("device:" + deviceId).equals(ids.getObfuscatedProfileId());
    }

    /** Tier rank of a purchase: year 3, month 2, week 1, other 0. */
    public static int purchaseRank(Purchase purchase) {
        List<String> products = purchase.getProducts();
        if (products == null || products.isEmpty()) {
            return 0;
        }
        int rank = 0;
        for (String productId : products) {
            rank = Math.max(rank, tierRank(productId, null));
        }
        return rank;
    }

    public static int tierRank(String productId, TierResolver.Tier tier) {
        TierResolver.Tier resolved = tier != null ? tier : TierResolver.tierOf(productId);
        if (resolved == TierResolver.Tier.YEAR) {
            return 3;
        } else if (resolved == TierResolver.Tier.MONTH) {
            return 2;
        } else if (resolved == TierResolver.Tier.WEEK) {
            return 1;
        }
        return 0;
    }

    /** A strictly higher tier rank; equal ranks keep the earlier pick. */
    public static boolean isNewerPurchase(Purchase candidate, Purchase best) {
        return purchaseRank(candidate) > purchaseRank(best);
    }

    public static boolean isSubscriptionPurchase(Purchase purchase) {
        return purchase != null && purchaseRank(purchase) > 0;
    }

    /** The highest-ranked live purchase: purchased and acknowledged, or unspecified, acknowledged and renewing. */
    public static Purchase findActivePurchase(List list) {
        if (list == null) {
            return null;
        }
        Purchase best = null;
        for (Object item : list) {
            Purchase purchase = (Purchase) item;
            if (purchase == null || purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
                continue;
            }
            boolean live = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()
                    || purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE
                    && purchase.isAcknowledged() && purchase.isAutoRenewing();
            if (live && (best == null || isNewerPurchase(purchase, best))) {
                best = purchase;
            }
        }
        return best;
    }

    /** The highest-ranked purchased subscription, acknowledged or not. */
    public static Purchase findPrimaryPurchase(List list) {
        if (list == null) {
            return null;
        }
        Purchase best = null;
        for (Object item : list) {
            Purchase purchase = (Purchase) item;
            if (isSubscriptionPurchase(purchase) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && (best == null || isNewerPurchase(purchase, best))) {
                best = purchase;
            }
        }
        return best;
    }

    /** Same product, or the same tier as the target (resolved from the target id when tier is null). */
    public static boolean matchesTier(String currentProductId, String targetProductId, TierResolver.Tier targetTier) {
        if (TextUtils.equals(currentProductId, targetProductId)) {
            return true;
        }
        TierResolver.Tier currentTier = TierResolver.tierOf(currentProductId);
        TierResolver.Tier target = targetTier != null ? targetTier : TierResolver.tierOf(targetProductId);
        return currentTier != null && currentTier == target;
    }

    /** Token of the live subscription a purchase of another tier replaces; null when none or the same tier. */
    public static String findReplacementToken(List list, String planId, TierResolver.Tier tier) {
        Purchase active = findActivePurchase(list);
        if (active == null) {
            return null;
        }
        String currentProductId = active.getProducts().get(0);
        if (TierResolver.isKnownProductId(currentProductId) && !matchesTier(currentProductId, planId, tier)) {
            return active.getPurchaseToken();
        }
        return null;
    }
}
