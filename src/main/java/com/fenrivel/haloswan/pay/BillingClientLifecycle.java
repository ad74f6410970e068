/*
 * Wraps a Google Play BillingClient in a lifecycle-aware singleton. It connects in onCreate and,
 * once setup succeeds, queries the three subscription products and the user's subscription
 * purchases; onDestroy ends the client. Product details are held in LiveData. From those details
 * and the latest purchase list it works out a user context (NEW_USER, NORMAL, RETENTION or
 * WINBACK), picks one offer per week, month and year product from offer tags and pricing phases,
 * and stores the resulting SubscriptionInfo in SubscriptionCache and OfferPrefs.
 * launchPurchaseFlow makes the same offer choice, or considers only NORMAL offers when it replaces
 * an active subscription, and remembers that offer so its tag can be marked used when the purchase
 * comes back. Results from both the purchase listener and the query listener go through
 * processPurchases, and the query path also sets or clears VIP state over EventBus.
 */
package com.fenrivel.haloswan.pay;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.reflect.TypeToken;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.model.CurrencyInfo;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import billing.BillingStatusListener;
import billing.PurchaseExpiry;
import billing.SingleLiveEvent;

import event.BillingStatus;
import event.PayData;
import event.VipCancelEvent;

import logger.AppLogger;

import manager.ServerManager;
import manager.SubscriptionCache;

import org.greenrobot.eventbus.EventBus;

import payment.PaymentReporter;

import prefs.OfferPrefs;

import utils.AnalyticsTracker;
import utils.AssetUtils;
import utils.JsonUtils;
import utils.StringUtils;

import vip.VipHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/***
 * 带有生命周期的Google Play计费服务
 * 支持 "one_week_v2", "one_month_v2", "one_year_v2"
 */
public class BillingClientLifecycle implements DefaultLifecycleObserver {

    private static final String TAG = "BillingLifecycle";

    /** 查询的订阅商品 ID */
    private static final List SKU_LIST = Collections.unmodifiableList(new ArrayList<String>() {
        {
            // The double-brace initializer builds an anonymous ArrayList subclass, and
            // unmodifiableList wraps it so callers of getSkuList cannot add or remove IDs. The
            // field is a raw List, so querySkuDetails casts it back to List<String> before
            // iterating.
            add("one_week_v2");
            add("one_month_v2");
            add("one_year_v2");
        }
    });

    // Subscriptions
    public SingleLiveEvent pendingEvents = new SingleLiveEvent();
    /**
     * Holds the last non-null list passed to processPurchases. hasActiveSubscription,
     * resolveUserOfferContext, findActivePurchase and the debug log read it with getValue. It is
     * written with postValue, so getValue returns the new list only after the main thread has
     * applied the posted update.
     */
    public MutableLiveData purchasesLiveData = new MutableLiveData();
    /**
     * Maps product ID to ProductDetails. It is null until the first OK details response and an
     * empty map when that response lists no products. launchPurchaseFlow and buildSubscriptionInfo
     * look products up here by ID.
     */
    public MutableLiveData productDetailsMapLiveData = new MutableLiveData();
    /**
     * Posted together with the map. It keeps the product list in the order the details query
     * returned it, or an empty list when the query returned none.
     */
    public MutableLiveData productDetailsListLiveData = new MutableLiveData();
    /**
     * Each postStatus call builds a BillingStatus with a status code, responseCode and both
     * messages, and posts it here. currentStatus is set only by updateStatus and does not change
     * when an event is posted.
     */
    public SingleLiveEvent statusEvents = new SingleLiveEvent();
    // 连接状态
    private BillingStatus currentStatus = new BillingStatus();

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-constructed
     * instance to another thread.
     */
    private static volatile BillingClientLifecycle instance;
    private Application application;
    /**
     * Set true only when setup finishes with OK and set false on disconnect. The query and launch
     * methods test billingClient.isReady() instead of this flag.
     */
    public boolean connected = false;
    /** 查询购买结果时是否来自用户操作，会写入上报的 PayData */
    public boolean fromUserAction = false;
    /** 购买失败时调试用：launchBillingFlow 前记录的购买信息，供 onPurchasesUpdated 非零 responseCode 时输出 */
    private String lastPurchaseDebugInfo = "";
    /** 刚购买的商品，在补偿窗口内判断用户类型时视为有效订阅 */
    private volatile String justPurchasedProductId = null;
    /**
     * Written together with justPurchasedProductId by afterPurchaseHandle and processPurchases,
     * and read when the user context is resolved. Both fields are volatile so a write made on a
     * callback thread is visible to readers on other threads.
     */
    private volatile long justPurchasedTime = 0;
    /**
     * Ten seconds. Example: bought at time t and checked at t+4 s, an unacknowledged purchase of
     * that product counts as active; at t+11 s resolveUserOfferContext first clears the ID, so the
     * purchase no longer counts.
     */
    private static final long PURCHASE_COMPENSATION_WINDOW_MS = 10_000;
    /** 主线程 Handler，销毁时 removeCallbacksAndMessages */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 正在确认中的 purchaseToken */
    private final Set pendingAckTokens = Collections.synchronizedSet(new HashSet<>());
    /** 标记当前确认流程来自 PurchasesUpdatedListener（用户购买流程） */
    private boolean ackFromUserPurchaseFlow = false;
    /**
     * Optional. updateStatus checks it for null on every call, so it can be set at any time,
     * replaced, or left unset.
     */
    private BillingStatusListener statusListener;

    // 发起购买时选中的优惠，支付成功后用于记录已使用的 tag
    private String pendingProductId;
    /**
     * launchPurchaseFlow sets these from the chosen offer, or clears them when no offer token is
     * used. afterPurchaseHandle reads and clears them only for a matching user purchase, so a
     * purchase of a different product leaves them untouched until the next launch overwrites them.
     */
    private OfferType pendingOfferType;
    private String pendingWinbackTag;
    private String pendingRetentionTag;

    /**
     * Filled in onCreate from the currency-format.json asset. It becomes an empty map if parsing
     * yields null, so it is never null after onCreate.
     */
    private HashMap currencyFormats = new HashMap<>();

    /**
     * Created lazily by ensureBillingClient and set to null in onDestroy. Each method that calls
     * into it checks for null first, and a later startConnection builds a fresh client.
     */
    private BillingClient billingClient;

    private BillingClientLifecycle(Application application) {
        this.application = application;
    }

    /**
     * Double-checked locking on the volatile field. The Application argument is used only by the
     * call that creates the instance; later calls return the existing object whatever they pass.
     */
    public static BillingClientLifecycle getInstance(Application application) {
        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(application);
                }
            }
        }
        return instance;
    }

    /**
     * 目标商品的档位：年 3、月 2、周 1、未知 0
     */
    private static int tierRank(String activeProductId, TierResolver.Tier activeTier) {
        // 有 Tier 优先用 Tier
        if (activeTier != null) {
            // A non-null Tier decides first. A Tier other than YEAR, MONTH or WEEK falls through
            // to the ID checks below. Example: tier WEEK with productId one_year_v2 gives 1,
            // because the Tier wins; tier null with productId monthly gives 2.
            if (activeTier == TierResolver.Tier.YEAR) {
                return 3;
            } else if (activeTier == TierResolver.Tier.MONTH) {
                return 2;
            } else if (activeTier == TierResolver.Tier.WEEK) {
                return 1;
            }
        }
        // 否则基于 productId
        if ("one_year_v2".equals(activeProductId) || "one_year".equals(activeProductId)) {
            return 3;                                                               // 年档 最高
        } else if ("one_month_v2".equals(activeProductId) || "one_month".equals(activeProductId) || "monthly".equals(activeProductId)) {
            return 2;                                                               // 月档
        } else if ("one_week_v2".equals(activeProductId)) {
            return 1;                                                               // 周档 最低
        } else {
            return 0; // Unknown
        }
    }

    /**
     * 判断两个商品是否为同一个商品或同一档位
     */
    private static boolean isSameProductOrTier(String currentProductId, String targetProductId, TierResolver.Tier targetTier) {
        // An exact ID match wins first; TextUtils.equals also treats two nulls as equal. Next
        // comes Tier equality, where a non-null targetTier from the caller overrides the tier
        // derived from targetProductId. The hard-coded ID groups run only when the Tier check did
        // not return. Example: one_month against one_month_v2 with no resolvable tiers is true
        // through the month group.
        if (TextUtils.equals(currentProductId, targetProductId)) {
            return true;
        }
        // 使用 TierResolver 判断是否同一档位
        TierResolver.Tier currentTier = TierResolver.tierOf(currentProductId);
        if (targetTier == null) {
            targetTier = TierResolver.tierOf(targetProductId);
        }
        if (currentTier != null && targetTier != null && currentTier == targetTier) {
            return true;
        }
        // 月档兼容
        boolean currentIsMonth = "one_month_v2".equals(currentProductId) || "one_month".equals(currentProductId) || "monthly".equals(currentProductId);
        boolean targetIsMonth = "one_month_v2".equals(targetProductId) || "one_month".equals(targetProductId) || "monthly".equals(targetProductId);
        if (currentIsMonth && targetIsMonth) {
            return true;
        }
        // 年档兼容
        boolean currentIsYear = "one_year_v2".equals(currentProductId) || "one_year".equals(currentProductId);
        boolean targetIsYear = "one_year_v2".equals(targetProductId) || "one_year".equals(targetProductId);
        if (currentIsYear && targetIsYear) {
            return true;
        }
        // 周档
        boolean currentIsWeek = "one_week_v2".equals(currentProductId);
        boolean targetIsWeek = "one_week_v2".equals(targetProductId);
        if (currentIsWeek && targetIsWeek) {
            return true;
        }
        return false;
    }

    /**
     * 替换订阅时只从 NORMAL 优惠中选择，取基础段价格最低的一个。
     */
    private static OfferCandidate selectReplacementOfferOnlyNormal(String productId, List<ProductDetails.SubscriptionOfferDetails> offers, String periodKey) {
        // Offers without a phase in periodKey are skipped. The rest are classified with the same
        // helpers selectBestOffer uses, and only NORMAL ones compete: the lowest base price wins,
        // and the earlier offer wins a tie. Candidates carry null trial and discount phases. The
        // result is null when no NORMAL offer exists, and launchPurchaseFlow then sends no offer
        // token.
        if (offers == null || offers.isEmpty() || TextUtils.isEmpty(periodKey)) {
            return null;
        }
        OfferCandidate best = null;
        for (ProductDetails.SubscriptionOfferDetails o : offers) {
            ProductDetails.PricingPhase p = findPhaseByPeriod(o, periodKey);
            if (p == null) continue;
            ProductDetails.PricingPhase freePhase = findFreePhase(o);
            ProductDetails.PricingPhase discountPhase = findLowerPricedPhase(o, p);
            OfferType type = classifyOfferType(o, p, freePhase, discountPhase);
            if (type != OfferType.NORMAL) continue;
            OfferCandidate c = new OfferCandidate(o, p, null, null, OfferType.NORMAL);
            if (best == null || c.basePhase.getPriceAmountMicros() < best.basePhase.getPriceAmountMicros()) {
                best = c;
            }
        }
        if (SwanApplication.getInstance().isDebug() && best != null) {
            AppLogger.log(TAG, "[OFFER] selectReplacementOfferOnlyNormal productId=" + productId + " selected NORMAL basePrice=" + best.basePhase.getFormattedPrice());
        }
        return best;
    }

    /**
     * Builds the client only once. purchasesUpdatedListener becomes the purchase callback and
     * pending purchases are enabled for one-time products. It does not connect; startConnection
     * does that. Because onDestroy nulls the field, the first call after a destroy builds a new
     * client.
     */
    private void ensureBillingClient() {
        if (billingClient == null) {
            AppLogger.log(TAG, "ensureBillingClient: Creating new BillingClient");
            billingClient = BillingClient.newBuilder(application)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
    }

    /**
     * Returns the shared unmodifiable three-ID list; the debug log prints its size, 3.
     */
    private List getSkuList() {
        if (SwanApplication.getInstance().isDebug()) {
            AppLogger.log(TAG, "[querySku] skus.size=" + SKU_LIST.size());
        }
        return SKU_LIST;
    }

    /**
     * 年档价格（micros）：
     * 1. 单段年价（P1Y / P12M）直接返回。
     * 2. 按月计费且有周期数（如 P1M × 12）时返回 priceAmountMicros × cycleCount。
     * 非年档商品直接返回单价。
     */
    private static long computeYearPriceMicros(ProductDetails.PricingPhase phase, String productKey) {
        // A null phase gives 0, and buildSubscriptionInfo then skips year savings. For year IDs:
        // P1Y or P12M returns the phase price; P1M with a positive cycle count returns price ×
        // count, e.g. 4 990 000 micros × 12 = 59 880 000. Any other PnM returns the price when n ≥
        // 12, otherwise price × cycleCount if that count is positive. Every other period, and
        // every non-year product, returns the single phase price.
        if (phase == null) {
            return 0L;
        }
        long basePrice = phase.getPriceAmountMicros();
        String period = phase.getBillingPeriod();
        int cycleCount = phase.getBillingCycleCount();
        if ("one_year_v2".equals(productKey) || "one_year".equals(productKey)) {
            if ("P1Y".equals(period) || "P12M".equals(period)) {
                return basePrice;
            }
            if ("P1M".equals(period) && cycleCount > 0) {
                return basePrice * (long) cycleCount;
            }
            if (period != null && period.startsWith("P") && period.endsWith("M")) {
                try {
                    // The substring drops the leading P and trailing M, so P6M gives 6. A
                    // non-numeric middle throws NumberFormatException, which is caught below, and
                    // the method falls back to the single price.
                    int months = Integer.parseInt(period.substring(1, period.length() - 1));
                    if (months >= 12) {
                        return basePrice;
                    }
                    if (cycleCount > 0) {
                        return basePrice * cycleCount;
                    }
                } catch (Exception ignored) {
                    // fall through
                }
            }
            return basePrice;
        }
        return basePrice;
    }

    /**
     * True when the stored list holds a PURCHASED, unexpired, auto-renewing purchase whose first
     * product matches the target by ID or tier. Acknowledgement is not required here, unlike
     * findActivePurchase. A subscription whose renewal was turned off does not count, so
     * launchPurchaseFlow goes on to launch for it. A null or empty list gives false.
     */
    private boolean hasActiveSubscription(String productId, TierResolver.Tier tier) {
        List<Purchase> purchases = (List<Purchase>) purchasesLiveData.getValue();
        if (purchases == null || purchases.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
                continue;
            }
            String currentProductId = purchase.getProducts().get(0);
            if (!isSameProductOrTier(currentProductId, productId, tier)) {
                continue;
            }
            // Expiry is computed locally by PurchaseExpiry from the purchase time and product
            // list, not read from Play.
            if (PurchaseExpiry.isExpired(now, purchase.getPurchaseTime(), purchase.getProducts())) {
                continue;
            }
            if (!purchase.isAutoRenewing()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** 月/年商品的优惠中是否包含免费试用阶段。 */
    private static boolean hasAnyFreePhase(Map productMap) {
        // Only the month and year products are inspected; week offers are ignored. It returns true
        // at the first offer that holds a zero-priced phase. resolveUserOfferContext uses this to
        // label a user with no purchases NEW_USER.
        if (productMap == null) {
            return false;
        }
        String[] productIds = {"one_month_v2", "one_year_v2"};
        for (String id : productIds) {
            ProductDetails detail = (ProductDetails) productMap.get(id);
            if (detail == null || detail.getSubscriptionOfferDetails() == null) {
                continue;
            }
            for (ProductDetails.SubscriptionOfferDetails offer : detail.getSubscriptionOfferDetails()) {
                if (findFreePhase(offer) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 可重试的响应码：超时、服务不可用、网络错误 */
    private static boolean isRetryableResponse(int responseCode) {
        // Within this class it is reached only through accessIsRetryableResponse. Every other
        // code, including SERVICE_DISCONNECTED and ERROR, counts as not retryable.
        return responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT
                || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR;
    }

    /**
     * Rebuilds SubscriptionInfo after a purchase list arrives, because the user context and the
     * chosen offers depend on purchases. It does nothing until product details exist, and it
     * writes nothing when the build returns null.
     */
    private void syncSubscriptionInfo() {
        if (productDetailsMapLiveData.getValue() != null) {
            SubscriptionInfo subscriptionInfo = buildSubscriptionInfo(productDetailsMapLiveData);
            if (subscriptionInfo != null) {
                SubscriptionCache.getInstance().subscriptionInfo = subscriptionInfo;
                // 持久化到本地
                new OfferPrefs(SwanApplication.getContext()).saveSubscriptionInfo(subscriptionInfo);
            }
        }
    }

    /**
     * Only counts and logs. Each purchase lands in exactly one of the two counters.
     */
    private void logAcknowledgementStatus(List<Purchase> purchases) {
        int ackCount = 0;
        int unAckCount = 0;
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                ackCount++;
            } else {
                unAckCount++;
            }
        }
        AppLogger.log(TAG, "logAcknowledgementStatus: acknowledged=" + ackCount + " unacknowledged=" + unAckCount);
    }

    /**
     * 购买结果处理：记录刚购买的商品、记录已使用的 retention/winback tag、保存并广播支付数据。
     */
    private void afterPurchaseHandle(PayData payData) {
        // The query listener calls this with its highest-ranked active purchase, and other classes
        // can call it through accessAfterPurchaseHandle. productId is the comma-joined product
        // list built by toPayData, so the equality checks below match single-product purchases. A
        // user-initiated result restarts the compensation window for that ID.
        if (payData.fromUserAction && payData.productId != null) {
            justPurchasedProductId = payData.productId;
            justPurchasedTime = System.currentTimeMillis();
        }
        // 仅当 pendingProductId 与本次购买商品一致时记录 tag，避免错记
        if (payData.fromUserAction && payData.productId != null && payData.productId.equals(pendingProductId) && pendingOfferType != null) {
            OfferPrefs prefs = new OfferPrefs(SwanApplication.getContext());
            if (pendingOfferType == OfferType.WINBACK) {
                String tag = pendingWinbackTag != null ? pendingWinbackTag : "winback";
                prefs.addUsedWinbackTag(tag);
                if (SwanApplication.getInstance().isDebug()) {
                    AppLogger.log(TAG, "Winback tag used recorded: " + tag + " productId=" + payData.productId);
                }
            } else if (pendingOfferType == OfferType.RETENTION) {
                String tag = pendingRetentionTag != null ? pendingRetentionTag : "retention";
                prefs.addUsedRetentionTag(tag);
                if (SwanApplication.getInstance().isDebug()) {
                    AppLogger.log(TAG, "Retention tag used recorded: " + tag + " productId=" + payData.productId);
                }
            }
            // Cleared after recording, so a later restore or query result for the same product
            // cannot record the tag a second time.
            pendingProductId = null;
            pendingOfferType = null;
            pendingWinbackTag = null;
            pendingRetentionTag = null;
        }
        // VIP info is saved on every call, whether or not the product changed.
        VipHelper.saveVipInfo(application, payData);
        // An empty vipProductId means the user was not VIP before, so the change flag is raised.
        // This class only ever sets the flag to true.
        if (TextUtils.isEmpty(ServerManager.getInstance().vipProductId)) {
            ServerManager.getInstance().vipStateChanged.set(true);
        }
        // Both branches post the same PayData on EventBus; they differ only in the debug text.
        // Subscribers therefore get an event even when the product is unchanged.
        if (!ServerManager.getInstance().vipProductId.equals(payData.productId)) {
            ServerManager.getInstance().vipProductId = payData.productId;
            if (SwanApplication.getInstance().isDebug()) {
                AppLogger.log(TAG, "[ACK_DEBUG] afterPurchaseHandle EventBus.post payData, fromUserAction=" + payData.fromUserAction
                        + " productId=" + payData.productId);
            }
            EventBus.getDefault().post(payData);
            return;
        }
        ServerManager.getInstance().vipProductId = payData.productId;
        if (SwanApplication.getInstance().isDebug()) {
            AppLogger.log(TAG, "[ACK_DEBUG] afterPurchaseHandle EventBus.post payData(same), fromUserAction=" + payData.fromUserAction
                    + " productId=" + payData.productId);
        }
        EventBus.getDefault().post(payData);
    }

    /**
     * 根据 productDetailsMapLiveData 构建 SubscriptionInfo（含周/月/年价格、试用、节省百分比、优惠token等）。
     * userType 表示用户类型（RETENTION=已取消续费未过期，WINBACK=已过期需召回，NORMAL=正常订阅中，NEW_USER=从未订阅）。
     */
    public SubscriptionInfo buildSubscriptionInfo(MutableLiveData productMapLiveData) {
        // The user context is resolved before the map is checked, so even with no product map the
        // result still carries a userType, decided from purchases alone or as NEW_USER.
        SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
        // 用户类型：决定是否发优惠、发哪种优惠
        UserOfferContext userOfferContext = resolveUserOfferContext(productMapLiveData != null ? (Map) productMapLiveData.getValue() : null);
        OfferPrefs prefs = new OfferPrefs(SwanApplication.getContext());
        boolean excludeWinbackByUserType = userOfferContext.excludesWinback();
        boolean excludeRetentionByUserType = userOfferContext.excludesRetention();
        Set usedWinbackTags = prefs.getUsedWinbackTags();
        Set usedRetentionTags = prefs.getUsedRetentionTags();
        if (SwanApplication.getInstance().isDebug()) {
            logRetentionWinbackDebug(userOfferContext, excludeWinbackByUserType, excludeRetentionByUserType, usedWinbackTags, usedRetentionTags);
        }
        if (productMapLiveData.getValue() != null) {
            Map mapProduct = (Map) productMapLiveData.getValue();
            fillOfferPrices(subscriptionInfo, mapProduct, excludeWinbackByUserType, excludeRetentionByUserType,
                    usedWinbackTags, usedRetentionTags, userOfferContext);
            // 以周价为基准计算月/年的节省比例和节省金额
            if (subscriptionInfo.weekPriceMicros > 0) {
                if (subscriptionInfo.monthPriceMicros > 0) {
                    double stdMonthBase = subscriptionInfo.weekPriceMicros * productWeeksFactor("one_month_v2");
                    subscriptionInfo.savePercentMonth = Math.max(0, (int) Math.floor(
                            (stdMonthBase - subscriptionInfo.monthPriceMicros) / stdMonthBase * 100.0));
                    subscriptionInfo.saveAmountMonthMicros = Math.max(0L,
                            (long) stdMonthBase - subscriptionInfo.monthPriceMicros);
                }
                // Example: week 2 990 000 × 52.1786 ≈ 156 013 928.57; a year price of 59 990 000
                // gives floor(96 023 928.57 / 156 013 928.57 × 100) = 61 percent. The year price
                // may already be a multi-cycle total from computeYearPriceMicros.
                if (subscriptionInfo.yearPriceMicros > 0) {
                    double stdYearBase = subscriptionInfo.weekPriceMicros * productWeeksFactor("one_year_v2");
                    subscriptionInfo.savePercentYear = Math.max(0, (int) Math.floor(
                            (stdYearBase - subscriptionInfo.yearPriceMicros) / stdYearBase * 100.0));
                    subscriptionInfo.saveAmountYearMicros = Math.max(0L,
                            (long) stdYearBase - subscriptionInfo.yearPriceMicros);
                }
            }

            // 币种：从商品价格段里读取
            String[] productIds = {"one_month_v2", "one_year_v2", "one_week_v2"};
            for (String id : productIds) {
                if (TextUtils.isEmpty(subscriptionInfo.priceCurrencyCode) && mapProduct.containsKey(id)) {
                    ProductDetails detail = (ProductDetails) mapProduct.get(id);
                    if (detail != null && detail.getSubscriptionOfferDetails() != null
                            && !detail.getSubscriptionOfferDetails().isEmpty()) {
                        ProductDetails.SubscriptionOfferDetails offer = detail.getSubscriptionOfferDetails().get(0);
                        List<ProductDetails.PricingPhase> pricingPhases = offer.getPricingPhases().getPricingPhaseList();
                        if (pricingPhases != null && !pricingPhases.isEmpty()
                                && pricingPhases.get(0).getPriceCurrencyCode() != null) {
                            subscriptionInfo.priceCurrencyCode = pricingPhases.get(0).getPriceCurrencyCode();
                            break;
                        }
                    }
                }
            }
            subscriptionInfo.userType = userOfferContext.name();
            if (SwanApplication.getInstance().isDebug()) {
                String monthType = !TextUtils.isEmpty(subscriptionInfo.monthOfferType) ? subscriptionInfo.monthOfferType : "-";
                String yearType = !TextUtils.isEmpty(subscriptionInfo.yearOfferType) ? subscriptionInfo.yearOfferType : "-";
                AppLogger.log(TAG, "[UserType] 月的用户类型: " + monthType + ", 年的用户类型: " + yearType +
                        " (RETENTION=已取消续费未过期, WINBACK=已过期需召回, NEW_USER=从未订阅, NORMAL=正常订阅中)");
            }
            return subscriptionInfo;
        }
        // productMap 为空时只设置用户类型，不产出优惠
        subscriptionInfo.userType = userOfferContext.name();
        return subscriptionInfo;
    }

    /**
     * userType 计算：来自当前购买记录与商品配置。
     * NORMAL=正常订阅中，RETENTION=已取消续费未过期，WINBACK=已过期需召回，NEW_USER=从未订阅。
     */
    private UserOfferContext resolveUserOfferContext(Map productMap) {
        // Walks the purchases in list order and returns at the first unexpired purchase in state
        // PURCHASED that is either acknowledged or inside the compensation window: auto-renewing
        // gives NORMAL, otherwise RETENTION. A non-empty list without such a purchase gives
        // WINBACK, even when it holds only pending or unacknowledged entries. With no purchases, a
        // free phase on month or year gives NEW_USER; a loaded map without one gives WINBACK; no
        // map gives NEW_USER.
        List<Purchase> purchases = (List<Purchase>) purchasesLiveData.getValue();
        if (purchases != null && !purchases.isEmpty()) {
            // 超过补偿窗口后清除刚购买的商品
            long now = System.currentTimeMillis();
            // Drops a stale entry before the loop, so an ID older than the window can no longer
            // mark a purchase as active.
            if (justPurchasedProductId != null && (now - justPurchasedTime) > PURCHASE_COMPENSATION_WINDOW_MS) {
                justPurchasedProductId = null;
            }
            for (Purchase purchase : purchases) {
                if (purchase.getProducts() == null || purchase.getProducts().isEmpty()) {
                    continue;
                }
                String productId = purchase.getProducts().get(0);
                // Once Play reports the just-bought product as acknowledged, the compensation
                // entry is dropped; the acknowledged flag alone keeps the purchase active from
                // then on.
                if (justPurchasedProductId != null && purchase.isAcknowledged() && justPurchasedProductId.equals(productId)) {
                    justPurchasedProductId = null;
                }
                // 该产品已过期：不参与判断
                if (PurchaseExpiry.isExpired(now, purchase.getPurchaseTime(), purchase.getProducts())) {
                    continue;
                }
                boolean hasActive = purchase.isAcknowledged();
                // 未确认时，用刚购买的 productId + 补偿窗口做补偿
                boolean isCompensated = justPurchasedProductId != null && justPurchasedProductId.equals(productId) &&
                        (now - justPurchasedTime) < PURCHASE_COMPENSATION_WINDOW_MS;
                // The literal 1 is the billing library's value of
                // Purchase.PurchaseState.PURCHASED.
                if (purchase.getPurchaseState() == 1 && (hasActive || isCompensated)) {
                    if (purchase.isAutoRenewing()) {
                        return UserOfferContext.NORMAL;
                    }
                    return UserOfferContext.RETENTION;
                }
            }
            // 有购买记录但没有有效订阅
            return UserOfferContext.WINBACK;
        }
        if (productMap != null && hasAnyFreePhase(productMap)) {
            return UserOfferContext.NEW_USER;
        }
        if (productMap != null) {
            return UserOfferContext.WINBACK;
        }
        return UserOfferContext.NEW_USER;
    }

    /**
     * 按用户类型为周/月/年商品选择优惠并填充价格信息
     */
    private void fillOfferPrices(
            SubscriptionInfo out,
            Map mapProduct,
            boolean excludeWinbackByUserType,
            boolean excludeRetentionByUserType,
            Set usedWinbackTags,
            Set usedRetentionTags,
            UserOfferContext userOfferContext) {
        // Each product is handled the same way: look up its details, choose an offer for its base
        // period, and write the title, price, token and type into out. A product missing from the
        // map, or one with no qualifying offer, leaves its fields untouched. The three blocks are
        // independent, so one product failing does not affect the other two.
        String productId;
        if (mapProduct.containsKey("one_week_v2")) {
            productId = "one_week_v2";
            ProductDetails productDetails = (ProductDetails) mapProduct.get(productId);
            if (productDetails != null) {
                String periodKey = offerPeriodForProduct(productId);
                List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                OfferCandidate candidate = selectBestOffer(productId, offers, periodKey,
                        excludeWinbackByUserType, excludeRetentionByUserType,
                        usedWinbackTags, usedRetentionTags, userOfferContext);
                if (candidate != null && candidate.basePhase != null) {
                    out.weekTitle = candidate.basePhase.getFormattedPrice() + "/" +
                            VipHelper.formatBillingPeriod(SwanApplication.getContext(), candidate.basePhase.getBillingPeriod());
                    // The week price always comes from the base phase, even when the offer has a
                    // cheaper phase. This full weekly price is the baseline for the month and year
                    // savings.
                    out.weekPriceMicros = candidate.basePhase.getPriceAmountMicros();
                    out.weekOfferToken = candidate.offerToken;
                    out.weekOfferType = candidate.offerType.name();
                }
            }
        }
        if (mapProduct.containsKey("one_month_v2")) {
            productId = "one_month_v2";
            ProductDetails productDetails = (ProductDetails) mapProduct.get(productId);
            if (productDetails != null) {
                String periodKey = offerPeriodForProduct(productId);
                List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                OfferCandidate candidate = selectBestOffer(productId, offers, periodKey,
                        excludeWinbackByUserType, excludeRetentionByUserType,
                        usedWinbackTags, usedRetentionTags, userOfferContext);
                if (candidate != null && candidate.basePhase != null) {
                    // Month and year show the discount phase when the chosen offer has one.
                    // Example: phases [P1W 990 000 × 1 cycle, P1M 9 990 000 recurring] give base
                    // P1M 9 990 000 and discount P1W 990 000, so the title reads 990 000 per week,
                    // and monthPriceMicros is 990 000.
                    ProductDetails.PricingPhase pricingPhase = candidate.discountPhase != null
                            ? candidate.discountPhase
                            : candidate.basePhase;
                    out.monthTitle = pricingPhase.getFormattedPrice() + "/" +
                            VipHelper.formatBillingPeriod(SwanApplication.getContext(), pricingPhase.getBillingPeriod());
                    out.monthPriceMicros = pricingPhase.getPriceAmountMicros();
                    out.monthHasFreeTrial = candidate.trialPhase != null;
                    out.monthDesc = formatOfferDescription(candidate, productId);
                    out.monthOfferToken = candidate.offerToken;
                    out.monthOfferType = candidate.offerType.name();
                    // 月原价：有 NORMAL 段取 NORMAL 段价格，否则用所选优惠的基础价
                    long normalPrice = findNormalOfferPrice(offers, "P1M");
                    out.originalPriceMonthMicros = normalPrice > 0L ? normalPrice : candidate.basePhase.getPriceAmountMicros();
                }
            }
        }
        if (mapProduct.containsKey("one_year_v2")) {
            productId = "one_year_v2";
            ProductDetails productDetails = (ProductDetails) mapProduct.get(productId);
            if (productDetails != null) {
                String periodKey = offerPeriodForProduct(productId);
                List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
                OfferCandidate candidate = selectBestOffer(productId, offers, periodKey,
                        excludeWinbackByUserType, excludeRetentionByUserType,
                        usedWinbackTags, usedRetentionTags, userOfferContext);
                if (candidate != null && candidate.basePhase != null) {
                    ProductDetails.PricingPhase pricingPhase = candidate.discountPhase != null
                            ? candidate.discountPhase
                            : candidate.basePhase;
                    out.yearTitle = pricingPhase.getFormattedPrice() + "/" +
                            VipHelper.formatBillingPeriod(SwanApplication.getContext(), pricingPhase.getBillingPeriod());
                    // Passing the displayed phase lets a monthly discount on the year plan become
                    // a year total, e.g. P1M 4 990 000 × 12 cycles gives 59 880 000.
                    out.yearPriceMicros = computeYearPriceMicros(pricingPhase, productId);
                    out.yearHasFreeTrial = candidate.trialPhase != null;
                    out.yearDesc = formatOfferDescription(candidate, productId);
                    out.yearOfferToken = candidate.offerToken;
                    out.yearOfferType = candidate.offerType.name();
                    // 年原价：有 NORMAL 段取 NORMAL 段价格，否则用所选优惠的基础价
                    long normalPrice = findNormalOfferPrice(offers, "P1Y");
                    out.originalPriceYearMicros = normalPrice > 0L ? normalPrice : candidate.basePhase.getPriceAmountMicros();
                }
            }
        }
    }

    /**
     * 按用户类型选择最优优惠。RETENTION/WINBACK 时，跳过已用过的 tag。
     */
    private static OfferCandidate selectBestOffer(
            String productId,
            List<ProductDetails.SubscriptionOfferDetails> offers,
            String periodKey,
            boolean excludeWinbackByUserType,
            boolean excludeRetentionByUserType,
            Set usedWinbackTags,
            Set usedRetentionTags,
            UserOfferContext userOfferContext) {
        // Null offers or an empty period (any ID outside the known groups) give null.
        // fillOfferPrices then writes nothing for that product, and launchPurchaseFlow sends an
        // empty token.
        if (offers == null || offers.isEmpty() || TextUtils.isEmpty(periodKey)) {
            logOfferSelection(productId, null);
            return null;
        }
        // This debug listing runs only when excludeRetentionByUserType is false and does not
        // affect the choice.
        if (SwanApplication.getInstance().isDebug() && !excludeRetentionByUserType) {
            StringBuilder logText = new StringBuilder();
            logText.append("[OFFER_LIST] productId=")
                    .append(productId)
                    .append(" excludeRetention=")
                    .append(excludeRetentionByUserType)
                    .append(" offerCount=")
                    .append(offers.size());
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                ProductDetails.PricingPhase phase = findPhaseByPeriod(offer, periodKey);
                if (phase == null) {
                    continue;
                }
                ProductDetails.PricingPhase freePhase = findFreePhase(offer);
                ProductDetails.PricingPhase discountPhase = findLowerPricedPhase(offer, phase);
                OfferType type = classifyOfferType(offer, phase, freePhase, discountPhase);
                List<String> tags = offer != null ? offer.getOfferTags() : null;
                logText.append(" | ")
                        .append(type.name())
                        .append(" tags=")
                        .append(tags == null ? "[]" : tags);
            }
            AppLogger.log(TAG, logText.toString());
        }
        // Every offer with a phase in periodKey is classified. WINBACK and RETENTION offers drop
        // out when the user context excludes them or when their normalized tag is already used.
        // The survivors are ranked by isBetterOfferForContext; only a strictly better candidate
        // replaces best, so the earliest of equal offers is kept. Example: a WINBACK user whose
        // winback tag is used gets the NORMAL offer.
        OfferCandidate best = null;
        for (ProductDetails.SubscriptionOfferDetails offerDetails : offers) {
            ProductDetails.PricingPhase basePhase = findPhaseByPeriod(offerDetails, periodKey);
            if (basePhase == null) {
                continue;
            }
            ProductDetails.PricingPhase freePhase = findFreePhase(offerDetails);
            ProductDetails.PricingPhase discountPhase = findLowerPricedPhase(offerDetails, basePhase);
            OfferType offerType = classifyOfferType(offerDetails, basePhase, freePhase, discountPhase);
            if (offerType == OfferType.WINBACK) {
                if (excludeWinbackByUserType) {
                    if (SwanApplication.getInstance().isDebug()) {
                        AppLogger.log(TAG, "[OFFER_SKIP] " + productId + " WINBACK excluded by userType");
                    }
                    continue;
                }
                String winbackTag = findWinbackTag(offerDetails);
                if (winbackTag == null) {
                    // Untagged offers classified WINBACK, for example because they have a cheaper
                    // phase, all share the key winback, so one recorded use blocks all of them.
                    winbackTag = "winback";
                }
                if (usedWinbackTags != null && usedWinbackTags.contains(winbackTag)) {
                    if (SwanApplication.getInstance().isDebug()) {
                        AppLogger.log(TAG, "[OFFER_SKIP] " + productId + " WINBACK tag=" + winbackTag + " already used, fallback to RETENTION/NORMAL");
                    }
                    continue;
                }
            }
            if (offerType == OfferType.RETENTION) {
                if (excludeRetentionByUserType) {
                    if (SwanApplication.getInstance().isDebug()) {
                        AppLogger.log(TAG, "[OFFER_SKIP] " + productId + " RETENTION excluded by userType");
                    }
                    continue;
                }
                String retentionTag = findRetentionTag(offerDetails);
                if (retentionTag == null) {
                    retentionTag = "retention";
                }
                if (usedRetentionTags != null && usedRetentionTags.contains(retentionTag)) {
                    if (SwanApplication.getInstance().isDebug()) {
                        AppLogger.log(TAG, "[OFFER_SKIP] " + productId + " RETENTION tag=" + retentionTag + " already used");
                    }
                    continue;
                }
            }
            OfferCandidate candidate = new OfferCandidate(offerDetails, basePhase, freePhase, discountPhase, offerType);
            if (best == null || isBetterOfferForContext(candidate, best, userOfferContext)) {
                best = candidate;
            }
        }
        logOfferSelection(productId, best);
        return best;
    }

    /**
     * Debug only. It logs a null selection explicitly, so a product that produced no offer is
     * visible in the logs.
     */
    private static void logOfferSelection(String productId, OfferCandidate candidate) {
        if (!SwanApplication.getInstance().isDebug()) {
            return;
        }
        if (candidate == null || candidate.basePhase == null) {
            AppLogger.log(TAG, "[OFFER] productId=" + productId + ", selected=null");
            return;
        }
        String trialText = candidate.trialPhase == null ? "none" : candidate.trialPhase.getBillingPeriod();
        List<String> offerTags = candidate.offerDetails != null ? candidate.offerDetails.getOfferTags() : null;
        String tagsText = offerTags == null || offerTags.isEmpty() ? "[]" : String.join(",", offerTags);
        AppLogger.log(TAG, "[OFFER] productId=" + productId
                + ", offerType=" + candidate.offerType.name()
                + ", offerTags=" + tagsText
                + ", offerToken=" + candidate.offerToken
                + ", basePrice=" + candidate.basePhase.getFormattedPrice()
                + ", trial=" + trialText);
    }

    /**
     * 先比较优惠类型优先级；同类型时：
     * NEW_USER 比试用期更长，RETENTION/WINBACK 比折扣比例更高，其余比基础价更低。
     */
    private static boolean isBetterOffer(OfferCandidate candidate, OfferCandidate best) {
        // Generic type priority decides first. Within NEW_USER the longer trial wins, e.g. P1W (1
        // week) beats P3D (about 0.43 weeks). Within RETENTION and WINBACK the larger fraction off
        // the base wins: base 9 990 000 with discount 4 990 000 gives 5 000 000 / 9 990 000 ≈
        // 0.5005, and an offer with no discount phase counts as 0. All remaining ties go to the
        // lower base price, and equal prices keep best.
        if (candidate == null) {
            return false;
        }
        if (best == null) {
            return true;
        }
        int candidateRank = offerTypePriority(candidate.offerType);
        int bestRank = offerTypePriority(best.offerType);
        if (candidateRank != bestRank) {
            return candidateRank > bestRank;
        }
        switch (candidate.offerType) {
            case NEW_USER: {
                double candidateWeeks = candidate.trialPhase != null
                        ? periodToWeeks(candidate.trialPhase.getBillingPeriod()) : 0;
                double bestWeeks = best.trialPhase != null
                        ? periodToWeeks(best.trialPhase.getBillingPeriod()) : 0;
                if (candidateWeeks != bestWeeks) {
                    return candidateWeeks > bestWeeks;
                }
                return candidate.basePhase.getPriceAmountMicros() < best.basePhase.getPriceAmountMicros();
            }
            case RETENTION:
            case WINBACK: {
                double candidateRatio = candidate.discountPhase != null
                        ? (double) (candidate.basePhase.getPriceAmountMicros() - candidate.discountPhase.getPriceAmountMicros())
                        / candidate.basePhase.getPriceAmountMicros()
                        : 0;
                double bestRatio = best.discountPhase != null
                        ? (double) (best.basePhase.getPriceAmountMicros() - best.discountPhase.getPriceAmountMicros())
                        / best.basePhase.getPriceAmountMicros()
                        : 0;
                if (candidateRatio != bestRatio) {
                    return candidateRatio > bestRatio;
                }
                return candidate.basePhase.getPriceAmountMicros() < best.basePhase.getPriceAmountMicros();
            }
            case NORMAL:
            default:
                return candidate.basePhase.getPriceAmountMicros() < best.basePhase.getPriceAmountMicros();
        }
    }

    /**
     * Generic ranking. It is used when no user context is given, and it breaks ties between types
     * that share a rank within a context.
     */
    private static int offerTypePriority(OfferType type) {
        switch (type) {
            case NEW_USER:
                return 4;
            case RETENTION:
                return 3;
            case WINBACK:
                return 2;
            case NORMAL:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * 按用户类型排序优惠：
     * - RETENTION 用户：RETENTION > NEW_USER > NORMAL。
     * - WINBACK 用户：WINBACK > NEW_USER > NORMAL。
     * - NORMAL 用户：NORMAL > NEW_USER。
     * - NEW_USER：WINBACK > RETENTION > NEW_USER > NORMAL。
     */
    private static boolean isBetterOfferForContext(OfferCandidate candidate, OfferCandidate best, UserOfferContext userOfferContext) {
        // Context rank decides first and isBetterOffer settles ties. Several types can share rank
        // 0 in one context, e.g. WINBACK and UNKNOWN for a RETENTION user; isBetterOffer then
        // separates them by generic priority.
        if (candidate == null) return false;
        if (best == null) return true;
        int candidateRank = offerTypePriorityForContext(candidate.offerType, userOfferContext);
        int bestRank = offerTypePriorityForContext(best.offerType, userOfferContext);
        if (candidateRank != bestRank) return candidateRank > bestRank;
        return isBetterOffer(candidate, best);
    }

    /**
     * Types ranked 0 are still eligible: they win when nothing ranked higher survives. Example: a
     * NORMAL user with offers {RETENTION, NORMAL} gets NORMAL (4 > 0), while {RETENTION} alone
     * still yields the RETENTION offer unless selectBestOffer already excluded it.
     */
    private static int offerTypePriorityForContext(OfferType offerType, UserOfferContext userOfferContext) {
        if (userOfferContext == null) return offerTypePriority(offerType);
        switch (userOfferContext) {
            case RETENTION:
                if (offerType == OfferType.RETENTION) return 4;
                if (offerType == OfferType.NEW_USER) return 3;
                if (offerType == OfferType.NORMAL) return 1;  // 有 NORMAL 可买 > 无可用优惠
                return 0;
            case WINBACK:
                if (offerType == OfferType.WINBACK) return 4;
                if (offerType == OfferType.NEW_USER) return 3;
                if (offerType == OfferType.NORMAL) return 1;
                return 0;
            case NORMAL:
                if (offerType == OfferType.NORMAL) return 4;
                if (offerType == OfferType.NEW_USER) return 2;
                return 0;
            case NEW_USER:
                if (offerType == OfferType.WINBACK) return 4;
                if (offerType == OfferType.RETENTION) return 3;
                if (offerType == OfferType.NEW_USER) return 2;
                if (offerType == OfferType.NORMAL) return 1;
                return 0;
            default:
                return offerTypePriority(offerType);
        }
    }

    /**
     * Returns the first phase priced 0 in list order, or null when the offer or its phases are
     * missing.
     */
    private static ProductDetails.PricingPhase findFreePhase(ProductDetails.SubscriptionOfferDetails offerDetails) {
        if (offerDetails == null || offerDetails.getPricingPhases() == null) {
            return null;
        }
        List<ProductDetails.PricingPhase> phases = offerDetails.getPricingPhases().getPricingPhaseList();
        for (ProductDetails.PricingPhase phase : phases) {
            if (phase.getPriceAmountMicros() == 0) {
                return phase;
            }
        }
        return null;
    }

    /**
     * Returns the cheapest phase that is above 0, strictly below basePhase, and not another phase
     * with no cycle count in the base's recurrence mode. Example: base 9 990 000 recurring, phases
     * [0, 4 990 000 × 3 cycles, 9 990 000] give the 4 990 000 phase. Null here means
     * classifyOfferType falls back to NORMAL, unless tags or a free phase say otherwise.
     */
    private static ProductDetails.PricingPhase findLowerPricedPhase(ProductDetails.SubscriptionOfferDetails offerDetails, ProductDetails.PricingPhase basePhase) {
        if (offerDetails == null || offerDetails.getPricingPhases() == null || basePhase == null) {
            return null;
        }
        ProductDetails.PricingPhase bestLower = null;
        long bestPrice = Long.MAX_VALUE;
        for (ProductDetails.PricingPhase phase : offerDetails.getPricingPhases().getPricingPhaseList()) {
            if (phase.getPriceAmountMicros() <= 0) {
                continue;
            }
            if (phase.getPriceAmountMicros() >= basePhase.getPriceAmountMicros()) {
                continue;
            }
            // 跳过与基础段同样无限循环的阶段
            if (phase.getBillingCycleCount() <= 0 && phase.getRecurrenceMode() == basePhase.getRecurrenceMode()) {
                continue;
            }
            if (phase.getPriceAmountMicros() < bestPrice) {
                bestPrice = phase.getPriceAmountMicros();
                bestLower = phase;
            }
        }
        return bestLower;
    }

    /**
     * 返回该周期下第一个 NORMAL 优惠的基础段价格，没有则返回 0。
     */
    private static long findNormalOfferPrice(List offers, String billingPeriod) {
        if (offers == null || TextUtils.isEmpty(billingPeriod)) {
            return 0L;
        }
        for (Object o : offers) {
            ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) o;
            ProductDetails.PricingPhase basePhase = findPhaseByPeriod(offer, billingPeriod);
            if (basePhase == null) {
                continue;
            }
            ProductDetails.PricingPhase discountPhase = findLowerPricedPhase(offer, basePhase);
            OfferType type = classifyOfferType(offer, basePhase, findFreePhase(offer), discountPhase);
            if (type == OfferType.NORMAL && basePhase.getPriceAmountMicros() > 0) {
                return basePhase.getPriceAmountMicros();
            }
        }
        return 0L;
    }

    /** 商品周期折合的周数 */
    private static double productWeeksFactor(String productId) {
        if ("one_week_v2".equals(productId)) {
            return 1.0;
        }
        if ("one_month_v2".equals(productId) || "monthly".equals(productId)) {
            // 4.348571428571429 equals 30.44 / 7, and the year factor 52.17857142857143 equals
            // 365.25 / 7. These are the same day counts periodToWeeks uses, so week price × factor
            // gives the equivalent month or year cost.
            return 4.348571428571429;
        }
        if ("one_year_v2".equals(productId) || "one_year".equals(productId)) {
            return 52.17857142857143;
        }
        // Any other ID is treated as one week long.
        return 1.0;
    }

    /**
     * Parses only single-unit periods such as P3D or P1M. Compound ones such as P1Y6M fail
     * parseInt, are logged, and give 0. Examples: P3D → 0.43, P2W → 2, P1M ≈ 4.35, P1Y ≈ 52.18.
     * isBetterOffer uses it to compare trial lengths.
     */
    private static double periodToWeeks(String billingPeriod) {
        if (TextUtils.isEmpty(billingPeriod) || !billingPeriod.startsWith("P") || billingPeriod.length() < 3) {
            return 0.0;
        }
        try {
            int value = Integer.parseInt(billingPeriod.substring(1, billingPeriod.length() - 1));
            char unit = billingPeriod.charAt(billingPeriod.length() - 1);
            switch (unit) {
                case 'D':
                    return value / 7.0;
                case 'W':
                    return value;
                case 'M':
                    return value * 30.44 / 7.0;
                case 'Y':
                    return value * 365.25 / 7.0;
                default:
                    return 0.0;
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            return 0.0;
        }
    }

    /**
     * Tags decide first, in fixed precedence whatever their order: any tag containing trial gives
     * NEW_USER, then a retention prefix, then a winback prefix, then exactly normal. Tags are
     * trimmed and lowercased with Locale.US, and null tags become empty. Only when no tag matches
     * does pricing decide: a free phase gives NEW_USER, a cheaper phase gives WINBACK, a base
     * phase gives NORMAL, and anything else is UNKNOWN. Example: tags [Retention-A, free-trial]
     * give NEW_USER.
     */
    private static OfferType classifyOfferType(
            ProductDetails.SubscriptionOfferDetails offerDetails,
            ProductDetails.PricingPhase basePhase,
            ProductDetails.PricingPhase freePhase,
            ProductDetails.PricingPhase discountPhase) {
        if (offerDetails != null) {
            List<String> tags = offerDetails.getOfferTags();
            boolean hasTrial = false;
            boolean hasRetention = false;
            boolean hasWinback = false;
            boolean hasNormal = false;
            if (tags != null) {
                for (String tag : tags) {
                    String normalizedTag = tag == null ? "" : tag.trim().toLowerCase(Locale.US);
                    if (normalizedTag != null && (normalizedTag.equals("trial") || normalizedTag.contains("trial"))) {
                        hasTrial = true;
                    } else if (normalizedTag != null && normalizedTag.startsWith("retention")) {
                        hasRetention = true;
                    } else if (normalizedTag != null && normalizedTag.startsWith("winback")) {
                        hasWinback = true;
                    } else if ("normal".equals(normalizedTag)) {
                        hasNormal = true;
                    }
                }
            }
            if (hasTrial) {
                return OfferType.NEW_USER;
            }
            if (hasRetention) {
                return OfferType.RETENTION;
            }
            if (hasWinback) {
                return OfferType.WINBACK;
            }
            if (hasNormal) {
                return OfferType.NORMAL;
            }
        }
        if (freePhase != null) {
            return OfferType.NEW_USER;
        }
        if (discountPhase != null) {
            return OfferType.WINBACK;
        }
        if (basePhase != null) {
            return OfferType.NORMAL;
        }
        return OfferType.UNKNOWN;
    }

    /**
     * Exact string match on the period, so P12M does not match P1Y; the first matching phase in
     * list order is returned. Callers check the period for emptiness before calling.
     */
    private static ProductDetails.PricingPhase findPhaseByPeriod(ProductDetails.SubscriptionOfferDetails offerDetails, String billingPeriod) {
        if (offerDetails == null || offerDetails.getPricingPhases() == null) {
            return null;
        }
        for (ProductDetails.PricingPhase phase : offerDetails.getPricingPhases().getPricingPhaseList()) {
            if (billingPeriod.equals(phase.getBillingPeriod())) {
                return phase;
            }
        }
        return null;
    }

    /**
     * 返回优惠中以 retention 开头的 tag（小写）
     */
    private static String findRetentionTag(ProductDetails.SubscriptionOfferDetails offerDetails) {
        // Returns the tag trimmed and lowercased. The same normalized form is checked against the
        // used set and later recorded, so Retention-A and retention-a count as one tag.
        if (offerDetails == null) {
            return null;
        }
        // 该优惠配置的 tag 列表
        List<String> tags = offerDetails.getOfferTags();
        if (tags == null) {
            return null;
        }
        for (String tag : tags) {
            if (tag != null && tag.trim().toLowerCase(Locale.US).startsWith("retention")) {
                return tag.trim().toLowerCase(Locale.US);
            }
        }
        return null;
    }

    /**
     * 返回优惠中以 winback 开头的 tag（小写）
     */
    private static String findWinbackTag(ProductDetails.SubscriptionOfferDetails offerDetails) {
        // Returns the same normalized form as findRetentionTag, so checking and recording use
        // identical keys.
        if (offerDetails == null) {
            return null;
        }
        List<String> tags = offerDetails.getOfferTags();
        if (tags == null) {
            return null;
        }
        for (String tag : tags) {
            if (tag != null && tag.trim().toLowerCase(Locale.US).startsWith("winback")) {
                return tag.trim().toLowerCase(Locale.US);
            }
        }
        return null;
    }

    /**
     * 调试用：打印 userType、excludeWinback/Retention、已用 tag 及各购买记录状态。
     */
    private void logRetentionWinbackDebug(
            UserOfferContext userOfferContext,
            boolean excludeWinback,
            boolean excludeRetention,
            Set usedWinbackTags,
            Set usedRetentionTags) {
        // Debug only, with no state changes. Days are computed by integer division by 86 400 000
        // ms, so 47 hours prints as 1 day.
        List<Purchase> purchases = (List<Purchase>) purchasesLiveData.getValue();
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("[RETENTION_WINBACK_DEBUG] userType=").append(userOfferContext != null ? userOfferContext.name() : "null");
        sb.append(" excludeWinback=").append(excludeWinback);
        sb.append(" excludeRetention=").append(excludeRetention);
        sb.append(" usedWinback=").append(usedWinbackTags == null ? "[]" : usedWinbackTags);
        sb.append(" usedRetention=").append(usedRetentionTags == null ? "[]" : usedRetentionTags);
        if (purchases == null || purchases.isEmpty()) {
            sb.append(" | purchases=empty");
        } else {
            for (Purchase p : purchases) {
                if (p.getProducts() == null || p.getProducts().isEmpty()) {
                    continue;
                }
                String productId = p.getProducts().get(0);
                long purchaseTime = p.getPurchaseTime();
                long elapsed = now - purchaseTime;
                long durationMs = PurchaseExpiry.getDurationMs(productId);
                boolean expired = PurchaseExpiry.isExpired(now, purchaseTime, p.getProducts());
                // 1 and 2 are the billing library's PURCHASED and PENDING values; every other
                // state prints as 0.
                int state = p.getPurchaseState() == 1 ? 1 : (p.getPurchaseState() == 2 ? 2 : 0);
                sb.append(" | ").append(productId)
                        .append(" state=").append(state)
                        .append(" ack=").append(p.isAcknowledged())
                        .append(" autoRenew=").append(p.isAutoRenewing())
                        .append(" expired=").append(expired)
                        .append(" elapsedDays=").append(elapsed / (24 * 60 * 60 * 1000L))
                        .append(" limitDays=").append(durationMs / (24 * 60 * 60 * 1000L));
            }
        }
        AppLogger.log(TAG, sb.toString());
    }

    /** 商品 ID 对应的基础计费周期 */
    private static String offerPeriodForProduct(String productId) {
        // Returns an empty string for any other ID, which makes both offer selectors return null.
        if ("one_week_v2".equals(productId)) {
            return "P1W";
        }
        if ("one_month_v2".equals(productId) || "one_month".equals(productId) || "monthly".equals(productId)) {
            return "P1M";
        }
        if ("one_year_v2".equals(productId) || "one_year".equals(productId)) {
            return "P1Y";
        }
        return "";
    }

    /** 免费试用阶段的描述文案 */
    private static String freeTrialDescription(ProductDetails.PricingPhase phase) {
        // Uses the same single-unit parsing as periodToWeeks. Example: P7D gives pay_days_free
        // formatted with 7, and P1M gives pay_months_free with 1. An unknown unit or an unparsable
        // count gives an empty string.
        if (phase == null) {
            return "";
        }
        String billingPeriod = phase.getBillingPeriod();
        if (TextUtils.isEmpty(billingPeriod) || !billingPeriod.startsWith("P") || billingPeriod.length() < 3) {
            return "";
        }
        try {
            int value = Integer.parseInt(billingPeriod.substring(1, billingPeriod.length() - 1));
            char unit = billingPeriod.charAt(billingPeriod.length() - 1);
            switch (unit) {
                case 'D':
                    return SwanApplication.getContext().getString(R.string.pay_days_free, Integer.valueOf(value));
                case 'M':
                    return SwanApplication.getContext().getString(R.string.pay_months_free, Integer.valueOf(value));
                case 'W':
                    return SwanApplication.getContext().getString(R.string.pay_weeks_free, Integer.valueOf(value));
                case 'Y':
                    return SwanApplication.getContext().getString(R.string.pay_years_free, Integer.valueOf(value));
                default:
                    return "";
            }
        } catch (Exception e) {
            AppLogger.logException(e);
            return "";
        }
    }

    /** 优惠描述：有试用显示试用时长，否则按优惠类型显示文案 */
    private static String formatOfferDescription(OfferCandidate candidate, String productId) {
        // A trial phase takes precedence over the offer type. NORMAL offers get the month text for
        // month IDs and the other text for every other product. UNKNOWN gives an empty string.
        if (candidate == null) {
            return "";
        }
        if (candidate.trialPhase != null) {
            return freeTrialDescription(candidate.trialPhase);
        }
        OfferType offerType = candidate.offerType;
        if (offerType == OfferType.RETENTION) {
            return SwanApplication.getContext().getString(R.string.pay_desc_limited_time);
        }
        if (offerType == OfferType.WINBACK) {
            return SwanApplication.getContext().getString(R.string.pay_desc_exclusive_price);
        }
        if (offerType == OfferType.NORMAL) {
            if ("one_month_v2".equals(productId) || "one_month".equals(productId) || "monthly".equals(productId)) {
                return SwanApplication.getContext().getString(R.string.pay_desc_most_popular);
            }
            return SwanApplication.getContext().getString(R.string.pay_desc_most_valuable);
        }
        return "";
    }

    /**
     * Declaration order plays no part in ranking; offerTypePriority and
     * offerTypePriorityForContext assign ranks explicitly. name() values are stored as strings in
     * SubscriptionInfo.
     */
    private enum OfferType {
        NEW_USER, RETENTION, WINBACK, NORMAL, UNKNOWN
    }

    /**
     * Reflects the last updateStatus call, not the last posted event. updateStatus builds it
     * without a responseCode or tipMessage.
     */
    public BillingStatus getConnectionStatus() {
        return currentStatus;
    }

    /**
     * 根据档位获取商品ID
     */
    public String getProductIdForTier(TierResolver.Tier tier) {
        return TierResolver.productIdOf(tier, true);
    }

    /**
     * 目标商品是否比当前有效订阅的档位低
     */
    public boolean isDowngrade(String productId, TierResolver.Tier tier) {
        // Compares against the highest-ranked active purchase. The same product or tier is never a
        // downgrade, and with no active purchase the result is false. Example: active one_year_v2
        // (rank 3) with target one_month_v2 (rank 2) gives true. A target that ranks 0 counts as a
        // downgrade from any ranked plan.
        Purchase purchase = findActivePurchase();
        if (purchase != null && purchase.getProducts() != null && !purchase.getProducts().isEmpty()) {
            if (isSameProductOrTier(purchase.getProducts().get(0), productId, tier)) {
                return false;
            }
            if (tierRank(productId, tier) < purchaseRank(purchase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds a single listener; a later call replaces it, and null is accepted.
     */
    public void setStatusListener(BillingStatusListener listener) {
        this.statusListener = listener;
    }

    // --- LifecycleObserver methods
    @Override
    public void onCreate(LifecycleOwner owner) {
        // The client must exist before startConnection runs, although startConnection also calls
        // ensureBillingClient. Currency formats are read from assets synchronously on the
        // lifecycle callback thread.
        AppLogger.log(TAG, "ON_CREATE");
        ensureBillingClient();
        currencyFormats = (HashMap) JsonUtils.fromJson(AssetUtils.readAsset(application, "currency-format.json"), new TypeToken<HashMap<String, CurrencyInfo>>() {
        }.getType());
        if (currencyFormats == null) {
            currencyFormats = new HashMap<>();
        }
        startConnection();
    }

    public void startConnection() {
        // Analytics are tracked on every call. A connection is started only when the client is not
        // ready. When it is already ready, nothing is posted and products and purchases are not
        // re-queried. The outcome arrives in connectionStateListener.
        AnalyticsTracker.trackBillingConnectStart();
        ensureBillingClient();
        if (billingClient == null) {
            AppLogger.log(TAG, "startConnect: BillingClient is null after ensure");
            // Status 3 is both stored and posted, so statusListener.onConnectFailed also fires.
            updateStatus(3, "");
            postStatus(3, 0, "", "BillingClient 未初始化");
            return;
        } else {
            if (!billingClient.isReady()) {
                AppLogger.log(TAG, "BillingClient: Start connection...");
                billingClient.startConnection(connectionStateListener);
                updateStatus(1, "");
                postStatusTip(1, "", "开始初始化");
            }
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        AppLogger.log(TAG, "ON_DESTROY");
        // Clears only mainHandler's queue. Posts made through other Handler objects are not
        // affected.
        mainHandler.removeCallbacksAndMessages(null);
        if (billingClient == null) return;
        try {
            AppLogger.log(TAG, "Destroy billingClient, endConnection()");
            billingClient.endConnection();
        } catch (Exception e) {
            AppLogger.log(TAG, "destroy() ignored error" + e.getMessage());
        } finally {
            // The finally block nulls the field even when endConnection throws, so the next
            // onCreate or startConnection builds a new client. The singleton and its LiveData
            // values remain after destroy.
            billingClient = null;
        }
    }

    /**
     * Maps the tier to a product ID, then takes the same path as a direct launch. An ID missing
     * from the details map ends with status 14.
     */
    public void startPurchase(AppCompatActivity activity, TierResolver.Tier tier) {
        String productId = getProductIdForTier(tier);
        launchPurchaseFlow(activity, productId, tier);
    }

    public void launchPurchaseFlow(AppCompatActivity activity, String productId, TierResolver.Tier tier) {
        // Products must be loaded first. Before the first OK details response the map is null, and
        // after an empty response it has no entries; both cases end here with status 14.
        ProductDetails productDetails = null;
        if (productDetailsMapLiveData.getValue() != null) {
            Map<String, ProductDetails> ProductMap = (Map<String, ProductDetails>) productDetailsMapLiveData.getValue();
            productDetails = ProductMap.get(productId);
        }
        if (productDetails == null) {
            // Non-existent product!
            String billMessage = "不存在该商品 " + productId + "，购买失败";
            postStatusTip(14, application.getString(R.string.pay_purchase_not_exist), billMessage);
            return;
        }
        // 检查是否已有同档位的有效订阅
        boolean hasActive = hasActiveSubscription(productId, tier);
        if (SwanApplication.getInstance().isDebug()) {
            List purchases = (List) purchasesLiveData.getValue();
            AppLogger.log(TAG, "[Purchase] hasActiveSubscriptionForProduct productId=" + productId +
                    " hasActive=" + hasActive + " purchases.size=" + (purchases != null ? purchases.size() : 0));
        }
        if (hasActive) {
            String billMessage = "购买前检查: 用户已拥有该订阅";
            postStatusTip(10, application.getString(R.string.pay_already_own_item), billMessage);
            if (SwanApplication.getInstance().isDebug()) {
                AppLogger.log(TAG, "[Purchase] 已有有效订阅，跳过 launchBillingFlow productId=" + productId);
            }
            return;
        }
        postStatusMessage(11, "开始购买");
        String currentProductId;
        BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = null;
        // 查询是否存在活跃的订阅用于替换
        Purchase activePurchase = findActivePurchase();
        OfferPrefs prefs = new OfferPrefs(SwanApplication.getContext());

        if (activePurchase != null && activePurchase.getProducts() != null && !activePurchase.getProducts().isEmpty()) {
            currentProductId = activePurchase.getProducts().get(0);
            if (TierResolver.isKnownProductId(currentProductId) && !isSameProductOrTier(currentProductId, productId, tier)) {
                int currentRank = purchaseRank(activePurchase);
                int targetRank = tierRank(productId, tier);
                boolean isUpgrade = targetRank > currentRank;
                // 升级：立即生效并按剩余时间折算；降级：延期到当前订阅到期后生效
                int replacementMode = isUpgrade
                        ? BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                        : BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED;
                subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(activePurchase.getPurchaseToken())
                        .setSubscriptionReplacementMode(replacementMode)
                        .build();
                if (SwanApplication.getInstance().isDebug()) {
                    AppLogger.log(TAG, "[Replacement] legacy->legacy 旧商品替换，仅传 oldPurchaseToken + replacementMode");
                    AppLogger.log(TAG, "[Replacement] oldPurchaseToken=" + activePurchase.getPurchaseToken());
                    AppLogger.log(TAG, "[Replacement] currentProductId=" + currentProductId);
                    AppLogger.log(TAG, "[Replacement] targetProductId=" + productId);
                    AppLogger.log(TAG, "[Replacement] isUpgrade=" + isUpgrade + " replacementMode=" + replacementMode);
                }
            }
        }
        // 按用户类型选择优惠；替换订阅时仅用 NORMAL 优惠
        String offerToken;
        // The context is resolved again at purchase time from the current purchases and used tags,
        // so the offer can differ from the one a previously built SubscriptionInfo showed.
        LiveData ProductMapLiveData = this.productDetailsMapLiveData;
        UserOfferContext userOfferContext = resolveUserOfferContext(ProductMapLiveData != null ? (Map) ProductMapLiveData.getValue() : null);
        boolean excludeWinbackByUserType = userOfferContext.excludesWinback();
        boolean excludeRetentionByUserType = userOfferContext.excludesRetention();
        OfferCandidate offerRequestParam;
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        String periodKey = offerPeriodForProduct(productId);
        if (subscriptionUpdateParams != null) {
            offerRequestParam = selectReplacementOfferOnlyNormal(productId, offers, periodKey);
        } else {
            offerRequestParam = selectBestOffer(productId, offers, periodKey,
                    excludeWinbackByUserType, excludeRetentionByUserType,
                    prefs.getUsedWinbackTags(), prefs.getUsedRetentionTags(), userOfferContext);
        }
        // An offer without a token counts as no offer: all pending fields are cleared, and the
        // product parameters are built without setOfferToken.
        if (offerRequestParam != null && !TextUtils.isEmpty(offerRequestParam.offerToken)) {
            offerToken = offerRequestParam.offerToken;
            pendingProductId = productId;
            pendingOfferType = offerRequestParam.offerType;
            // 下单时记下所用优惠的 tag，支付成功后再确认为已使用
            pendingWinbackTag = pendingOfferType == OfferType.WINBACK ? findWinbackTag(offerRequestParam.offerDetails) : null;
            pendingRetentionTag = offerRequestParam.offerType == OfferType.RETENTION ? findRetentionTag(offerRequestParam.offerDetails) : null;
        } else {
            pendingProductId = null;
            pendingOfferType = null;
            pendingWinbackTag = null;
            pendingRetentionTag = null;
            offerToken = "";
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
        if (!TextUtils.isEmpty(offerToken)) {
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }
        productDetailsParamsList.add(productDetailsParamsBuilder.build());

        if (SwanApplication.getInstance().isDebug()) {
            if (subscriptionUpdateParams != null) {
                AppLogger.log(TAG, "[Replacement] targetOfferToken=" + (TextUtils.isEmpty(offerToken) ? "(empty)" : offerToken.substring(0, Math.min(30, offerToken.length())) + "..."));
            }
        }

        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);
        if (subscriptionUpdateParams != null) {
            billingFlowParamsBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams);
        }
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
        // Stored so the failure logs in launchBillingFlow and purchasesUpdatedListener can show
        // what was attempted. Each launch overwrites it, and this class never clears it.
        StringBuilder finalLogBuilder = new StringBuilder("targetProductId=").append(productId)
                .append(" offerToken=").append(TextUtils.isEmpty(offerToken) ? "(empty)" : offerToken.substring(0, Math.min(20, offerToken.length())) + "...")
                .append(" userType=").append(userOfferContext.name())
                .append(" offerType=").append(pendingOfferType != null ? pendingOfferType.name() : "null");

        // The upgrade flag is computed for any active purchase, even when no replacement was set
        // up. It only feeds the debug text.
        if (activePurchase != null && activePurchase.getProducts() != null && !activePurchase.getProducts().isEmpty()) {
            String oldProductId = activePurchase.getProducts().get(0);
            int targetRank = tierRank(productId, tier);
            int oldRank = purchaseRank(activePurchase);
            boolean isRealUpgrade = targetRank > oldRank;
            finalLogBuilder.append(" oldProductId=").append(oldProductId)
                    .append(" isUpgrade=").append(isRealUpgrade);
        }
        lastPurchaseDebugInfo = finalLogBuilder.toString();
        // launchBillingFlow's return code is not checked here. The purchase outcome arrives later
        // in purchasesUpdatedListener.
        launchBillingFlow(activity, billingFlowParams);
    }

    public void acknowledgePurchase(Purchase purchase) {
        // Passes the current ackFromUserPurchaseFlow, which purchasesUpdatedListener sets true and
        // the query listener sets false before each calls processPurchases. retryCount starts at
        // 0.
        if (SwanApplication.getInstance().isDebug()) {
            AppLogger.log(TAG, "[ACK_DEBUG] acknowledgePurchase called, ackFromUserPurchaseFlow=" + ackFromUserPurchaseFlow);
        }
        acknowledgePurchaseInternal(purchase, 0, ackFromUserPurchaseFlow);
    }

    private void acknowledgePurchaseInternal(Purchase purchase, int retryCount, boolean isFromUserPurchaseFlow) {
        // retryCount 0 marks a first attempt, and only that posts status 8.
        // accessAcknowledgePurchase lets other classes call this with a higher count. The result
        // goes to a new PurchaseAckListener that receives this instance, the purchase, the flow
        // flag, the token and the count.
        AppLogger.log(TAG, "acknowledgePurchase" + (retryCount > 0 ? " retry#" + retryCount : ""));
        if (billingClient == null) {
            AppLogger.log(TAG, "acknowledgePurchase: BillingClient is null");
            return;
        }
        if (retryCount == 0) {// new purchase that has not been acknowledged
            postStatusMessage(8, "存在已购买未确认订单，开始确认" + purchase.getProducts());
        }
        String token = purchase.getPurchaseToken();

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        billingClient.acknowledgePurchase(params, new PurchaseAckListener(this, purchase, isFromUserPurchaseFlow, token, retryCount));
    }

    /***================ 启动购买流程 ================***/
    public int launchBillingFlow(AppCompatActivity activity, BillingFlowParams params) {
        // Returns ERROR for a missing client and SERVICE_DISCONNECTED for one that is not ready,
        // without calling Play and without posting any status. Otherwise it returns Play's code,
        // and non-OK codes are logged with lastPurchaseDebugInfo.
        if (billingClient == null) {
            Log.e(TAG, "launchBillingFlow: BillingClient is null");
            return BillingClient.BillingResponseCode.ERROR;
        } else if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
            return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        int responseCode = result.getResponseCode();
        String billMessage = result.getDebugMessage();
        Log.e(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + billMessage);
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            AppLogger.log(TAG, "[Purchase] launchBillingFlow 失败排查: responseCode=" + responseCode +
                    " debugMessage=" + billMessage + " " + lastPurchaseDebugInfo);
        }
        return responseCode;
    }

    /***================ 连接状态事件 ================***/
    private BillingClientStateListener connectionStateListener = new BillingClientStateListener() {
        // Only updates state: connected false, status 100 stored (triggering
        // onServiceDisconnected) and posted. No reconnect starts here; a caller must call
        // startConnection again.
        @Override
        public void onBillingServiceDisconnected() {
            AppLogger.log(TAG, "onBillingServiceDisconnected");
            connected = false;
            updateStatus(100, "");
            postStatus(100, 0, "", "谷歌服务已断开");
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // On OK the status event is posted before connected becomes true, and then both
            // queries start; each reports through its own listener. On failure, status 3 is
            // stored, so onConnectFailed fires. On success currentStatus is not updated to 2.
            int responseCode = billingResult.getResponseCode();
            String reason = responseCode + " " + billingResult.getDebugMessage();
            AppLogger.log(TAG, "onBillingSetupFinished: " + reason);
            int statusCode;
            String tipMessage;
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                AnalyticsTracker.trackBillingSetupSuccess();
                statusCode = 2;
                tipMessage = "bill初始化成功";
            } else {
                updateStatus(3, "");
                AnalyticsTracker.trackBillingSetupFailed(reason);
                tipMessage = "bill初始化失败";
                statusCode = 3;
            }
            postStatus(statusCode, responseCode, "", tipMessage);
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                connected = true;
                querySkuDetails();
                queryPurchases();
            }
        }
    };

    /***================ 处理购买事件 ================***/
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        // Non-OK codes are logged together with the last launch details. Each code then maps to a
        // status event and, except USER_CANCELED and OK, a failure analytics event. Only OK
        // reaches processPurchases, after ackFromUserPurchaseFlow is set true so that the
        // acknowledgements it triggers are marked as coming from the user flow.
        AppLogger.log(TAG, "PurchasesUpdatedListener");
        int responseCode = billingResult.getResponseCode();
        String billMessage = billingResult.getDebugMessage();
        String tip2UserKt = responseCode + " " + billMessage;
        // The user-facing tip pairs the code with a generic string; the raw debug text goes only
        // to analytics.
        String tip2User = responseCode + " " + application.getString(R.string.pay_purchase_unknown);
        String log = String.format("onPurchasesUpdated: %s %s", responseCode, billMessage);
        AppLogger.log(TAG, log);
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            AppLogger.log(TAG, "[Purchase] 购买失败排查: responseCode=" + responseCode +
                    " billMessage=" + billMessage + " " + lastPurchaseDebugInfo);
            if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                AppLogger.log(TAG, "[Purchase] responseCode=2 为 SERVICE_UNAVAILABLE(网络连接断开)，多为临时网络问题，可重试");
            }
            if (billMessage != null && (billMessage.contains("DF-DFERH") || billMessage.contains("DFERH"))) {
                AppLogger.log(TAG, "[Purchase] DF-DFERH 错误排查: 通常为升级/降级时 offer 与替换流程冲突，请确认 targetProductId 使用了 NORMAL offer");
            }
        }
        if (purchases != null) {
            AppLogger.log("BillingLifecycle", "onPurchasesUpdated:purchases " + purchases.toString());
        }
        String tipMessage;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                tipMessage = application.getString(R.string.pay_purchase_timeout);
                postStatus(102, responseCode, tipMessage, "购买监听: 超时");
                AnalyticsTracker.trackPurchaseFailed(tip2UserKt);
                AppLogger.log(TAG, "onPurchasesUpdated: 网络超时");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                tipMessage = application.getString(R.string.pay_already_own_item);
                postStatus(101, responseCode, tipMessage, "购买监听: 用户已经购买过");
                AnalyticsTracker.trackPurchaseFailed(tip2UserKt);
                AppLogger.log("BillingLifecycle", "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                postStatus(101, responseCode, tip2User, "购买监听: 未能消费，因为尚未拥有此商品");
                AnalyticsTracker.trackPurchaseFailed(tip2UserKt);
                AppLogger.log(TAG, "onPurchasesUpdated: 未能消费，因为尚未拥有此商品");
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                tipMessage = application.getString(R.string.pay_google_service_disconnection);
                postStatus(100, responseCode, tipMessage, "购买监听: 服务已断开");
                AnalyticsTracker.trackPurchaseFailed(tip2UserKt);
                AppLogger.log(TAG, "onPurchasesUpdated: 服务已断开");
                break;
            case BillingClient.BillingResponseCode.OK:
                // For an OK result with a null list, the flag is still set, but
                // processPurchases(null) only posts status 7 and leaves purchases and VIP state
                // unchanged.
                if (purchases == null) {
                    AppLogger.log(TAG, "onPurchasesUpdated: null purchase list");
                    postStatus(17, responseCode, "", "购买监听: 购买列表空");
                    ackFromUserPurchaseFlow = true;
                    if (SwanApplication.getInstance().isDebug()) {
                        AppLogger.log(TAG, "[ACK_DEBUG] onPurchasesUpdated(null) -> ackFromUserPurchaseFlow=true");
                    }
                    processPurchases(null);
                } else {
                    String purchasetipTip = application.getString(R.string.pay_wait);
                    postStatus(17, responseCode, purchasetipTip, "购买监听: 存在购买数据，进行确认");
                    ackFromUserPurchaseFlow = true;
                    if (SwanApplication.getInstance().isDebug()) {
                        AppLogger.log(TAG, "[ACK_DEBUG] onPurchasesUpdated(purchases) -> ackFromUserPurchaseFlow=true");
                    }
                    processPurchases(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                postStatus(15, responseCode, "", "购买监听: 用户取消了购买");
                AppLogger.log(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                postStatus(101, responseCode, tip2User, "购买监听: 网络连接断开");
                AnalyticsTracker.trackPurchaseFailed(tip2UserKt);
                AppLogger.log(TAG, "onPurchasesUpdated: 网络连接断开");
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                postStatus(101, responseCode, tip2User, "购买监听: 所请求的类型不支持 Google Play 结算服务");
                AnalyticsTracker.trackPurchaseFailed(tip2UserKt);
                AppLogger.log(TAG, "onPurchasesUpdated: 所请求的类型不支持 Google Play 结算服务");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                postStatus(101, responseCode, tip2User, "购买监听: 请求的商品已不再出售");
                AnalyticsTracker.trackPurchaseFailed(tip2UserKt);
                AppLogger.log("BillingLifecycle", "onPurchasesUpdated: 请求的商品已不再出售");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                postStatus(101, responseCode, tip2User, "购买监听: 谷歌配置识别失败");
                AnalyticsTracker.trackPurchaseFailed(tip2UserKt);
                AppLogger.log(TAG, "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                break;
            default:
                postStatus(101, responseCode, tip2User, "购买监听: API 操作期间出现严重错误");
                AnalyticsTracker.trackPurchaseFailed(tip2UserKt);
                AppLogger.log("BillingLifecycle", "onPurchasesUpdated: API 操作期间出现严重错误");
                break;
        }
    };

    /**
     * Shared by both listeners and accessProcessPurchases. A null list posts status 7 and stops.
     * Otherwise it publishes the list, queues a SubscriptionInfo rebuild, and for each PURCHASED,
     * unacknowledged purchase reports it, acknowledges it and tracks analytics as a user purchase
     * or a restore, depending on fromUserAction. Acknowledged and pending purchases are only
     * stored.
     */
    private void processPurchases(List<Purchase> purchaseList) {
        if (SwanApplication.getInstance().isDebug()) {
            AppLogger.log(TAG, "[ACK_DEBUG] processPurchases entry, ackFromUserPurchaseFlow=" + ackFromUserPurchaseFlow);
        }
        String txt;
        if (purchaseList != null) {
            AppLogger.log(TAG, "processPurchases: " + purchaseList.size() + " purchase(s)");
            txt = "processPurchases: 存在购买订单" + purchaseList.size() + "个";
        } else {
            AppLogger.log(TAG, "processPurchases: with no purchases");
            txt = "processPurchases: 没有购买订单";
        }
        postStatusMessage(7, txt);
        if (purchaseList != null) {
            AppLogger.log(TAG, purchaseList.toString());
            // 用户购买流程中，先记下刚购买且未确认的商品，确认前判断用户类型时用于补偿
            if (ackFromUserPurchaseFlow && !fromUserAction) {
                for (Purchase p : purchaseList) {
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()
                            && p.getProducts() != null && !p.getProducts().isEmpty()) {
                        justPurchasedProductId = p.getProducts().get(0);
                        justPurchasedTime = System.currentTimeMillis();
                        if (SwanApplication.getInstance().isDebug()) {
                            AppLogger.log(TAG, "[ACK_DEBUG] processPurchases 提前设置 justPurchasedProductId=" + justPurchasedProductId);
                        }
                        break;
                    }
                }
            }
            purchasesLiveData.postValue(purchaseList);
            // A new Handler on the main looper is created for each call, separate from
            // mainHandler, so onDestroy's removeCallbacksAndMessages does not cancel this post.
            new Handler(Looper.getMainLooper()).post(this::syncSubscriptionInfo);
            logAcknowledgementStatus(purchaseList);
            for (Purchase purchase : purchaseList) {
                AppLogger.log(TAG, "sendPaymentData: purchase: " + purchase.toString());
                // The purchase is reported before the acknowledge request is sent.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                    PayData payData = toPayData(purchase);
                    AppLogger.log(TAG, "sendPaymentData: purchaseState: " + purchase.getPurchaseState() + " json:" + purchase.toString());
                    sendPaymentData(payData);
                    acknowledgePurchase(purchase);
                    String productIds = "";
                    if (purchase.getProducts().size() > 0) {
                        productIds = StringUtils.join(purchase.getProducts().iterator(), ",");
                    }
                    if (fromUserAction) {
                        AnalyticsTracker.trackUserPurchase(productIds);
                    } else {
                        AnalyticsTracker.trackRestoredPurchase(productIds);
                    }
                }
            }
        }
    }

    /** 订阅档位：年 3、月 2、周 1、其他 0 */
    private static int purchaseRank(Purchase p) {
        // Checks the whole product list, not just the first entry, and the highest tier present
        // wins. Any ID outside the five listed ranks 0.
        if (p.getProducts() == null || p.getProducts().isEmpty()) return 0;
        int rank = 0;
        if (p.getProducts().contains("one_year_v2") || p.getProducts().contains("one_year")) {
            rank = 3;
        } else if (p.getProducts().contains("one_month_v2") || p.getProducts().contains("one_month")) {
            rank = 2;
        } else if (p.getProducts().contains("one_week_v2")) {
            rank = 1;
        }
        return rank;
    }

    /**
     * Compares plan rank only, not purchase time. Equal ranks give false, so callers keep the
     * earlier purchase in list order.
     */
    private static boolean isNewerPurchase(Purchase candidate, Purchase best) {
        return purchaseRank(candidate) > purchaseRank(best);
    }

    /**
     * 未过期的有效订阅中档位最高的一个
     */
    private Purchase findActivePurchase() {
        // Counts acknowledged, unexpired purchases that are either PURCHASED, or UNSPECIFIED_STATE
        // and auto-renewing. The highest rank wins, and the earlier one wins a tie. A fresh
        // purchase that is not yet acknowledged never counts, so it cannot serve as a replacement
        // base or in the downgrade check.
        List<Purchase> purchases = (List<Purchase>) purchasesLiveData.getValue();
        if (purchases == null || purchases.isEmpty()) {
            return null;
        }
        Purchase best = null;
        long now = System.currentTimeMillis();
        for (Purchase p : purchases) {
            if (p.getProducts() == null || p.getProducts().isEmpty()) {
                continue;
            }
            boolean isActive = false;
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                isActive = !PurchaseExpiry.isExpired(now, p.getPurchaseTime(), p.getProducts());
                if (isActive) {
                    if (best == null || isNewerPurchase(p, best)) {
                        best = p;
                    }
                }
            } else if (p.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE && p.isAcknowledged() && p.isAutoRenewing()) {
                isActive = !PurchaseExpiry.isExpired(now, p.getPurchaseTime(), p.getProducts());
                if (isActive) {
                    if (best == null || isNewerPurchase(p, best)) {
                        best = p;
                    }
                }
            }
        }
        return best;
    }

    /***
     *  查询订阅购买记录
     ***/
    public void queryPurchases() {
        // Returns silently, posting no status, when the client is missing or not ready. Only
        // subscriptions are queried, and the result goes to purchasesQueryListener.
        if (billingClient == null) {
            AppLogger.log(TAG, "queryPurchases: BillingClient is null");
            return;
        } else if (!billingClient.isReady()) {
            AppLogger.log(TAG, "queryPurchases: BillingClient is not ready");
            return;
        }
        AppLogger.log(TAG, "queryPurchases: SUBS");
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesQueryListener);
    }

    public void querySkuDetails() {
        // Builds one SUBS product entry per ID, then checks only for a missing client; with none,
        // status 6 is stored and posted. Status 4 is stored before the asynchronous call, and the
        // outcome arrives in productDetailsListener.
        Log.e(TAG, "querySkuDetails");
        List skuList = getSkuList();
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : (List<String>) skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        AppLogger.log(TAG, "querySkuDetailsAsync");
        if (billingClient == null) {
            AppLogger.log(TAG, "querySkuDetails: BillingClient is null");
            updateStatus(6, "");
            postStatusMessage(6, "BillingClient 未初始化");
            return;
        }
        updateStatus(4, "");
        billingClient.queryProductDetailsAsync(params, productDetailsListener);
    }

    /***================ 处理查询购买结果事件 ================***/
    PurchasesResponseListener purchasesQueryListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            // Clears the user-flow flag, runs processPurchases on the list, then picks the
            // highest-ranked active purchase from the same list to set or clear VIP. Unlike
            // findActivePurchase, a PURCHASED, acknowledged purchase counts while it is
            // auto-renewing even when PurchaseExpiry reports it expired. The response code is
            // checked only afterwards and affects only logging and analytics.
            AppLogger.log(TAG, "PurchasesResponseListener list:" + list.size() + " billingResult: " + billingResult.toString());
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            // 本次是查询而非用户购买流程
            ackFromUserPurchaseFlow = false;
            if (SwanApplication.getInstance().isDebug()) {
                AppLogger.log(TAG, "[ACK_DEBUG] PurchasesResponseListener -> ackFromUserPurchaseFlow=false");
            }
            processPurchases(list);
            /** 选择档位最高的有效订阅 */
            Purchase chooseOne = null;
            long now = System.currentTimeMillis();
            for (Purchase p : list) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                    // Example: a purchase older than its PurchaseExpiry duration still counts
                    // while auto-renew is on; with auto-renew off it is skipped.
                    boolean expired = !p.isAutoRenewing() && PurchaseExpiry.isExpired(now, p.getPurchaseTime(), p.getProducts());
                    if (expired) {
                        AppLogger.log(TAG, "Skip expired purchase: " + p.getProducts());
                    } else if (chooseOne == null || isNewerPurchase(p, chooseOne)) {
                        chooseOne = p;
                    }
                } else if (p.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE && p.isAcknowledged() && p.isAutoRenewing()) {
                    if (chooseOne == null || isNewerPurchase(p, chooseOne)) {
                        chooseOne = p;
                    }
                }
            }
            if (chooseOne != null) {
                PayData p = toPayData(chooseOne);
                // The VIP event carries fromUserAction, which toPayData does not set.
                p.fromUserAction = fromUserAction;
                afterPurchaseHandle(p);
            } else {
                // 没有有效订阅，取消 vip
                clearVipStatus();
                AppLogger.log(TAG, "PurchasesResponseListener noPurchaseHandle");
                if (fromUserAction) {
                    AnalyticsTracker.trackQueryPurchasesFailed("purchases list 0 size");
                }
            }
            // Gracefully handle error codes, responseCode here.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                String reason = responseCode + " " + debugMessage;
                AppLogger.log(TAG, "PurchasesResponseListener fail: " + reason);
                if (fromUserAction) {
                    AnalyticsTracker.trackQueryPurchasesFailed(reason);
                }
            }
        }
    };

    /**
     * Mirrors afterPurchaseHandle. It raises vipStateChanged only when a product was set before,
     * but it always clears saved info, empties vipProductId and posts VipCancelEvent, even for a
     * user who was already non-VIP.
     */
    private void clearVipStatus() {
        VipHelper.clearVipInfo(application);
        if (!TextUtils.isEmpty(ServerManager.getInstance().vipProductId)) {
            ServerManager.getInstance().vipStateChanged.set(true);
        }
        ServerManager.getInstance().vipProductId = "";
        AppLogger.log(TAG, "没有订阅，取消vip");
        EventBus.getDefault().post(new VipCancelEvent());
    }

    /**
     * Copies the Purchase fields. productId joins all product IDs with commas, e.g. [one_month_v2]
     * becomes one_month_v2. fromUserAction is not set here. A null purchase gives null.
     */
    private PayData toPayData(Purchase purchase) {
        if (purchase != null) {
            PayData purPayData = new PayData();
            purPayData.purchaseToken = purchase.getPurchaseToken();
            purPayData.purchaseState = purchase.getPurchaseState();
            purPayData.quantity = purchase.getQuantity();
            purPayData.productId = purchase.getProducts().size() > 0 ? StringUtils.join(purchase.getProducts().iterator(), ",") : "";
            purPayData.orderId = purchase.getOrderId();
            purPayData.autoRenewing = purchase.isAutoRenewing();
            purPayData.acknowledged = purchase.isAcknowledged();
            purPayData.purchaseTime = purchase.getPurchaseTime();
            return purPayData;
        } else {
            return null;
        }
    }

    // region ======== 上报支付数据 ========
    private void sendPaymentData(PayData msg) {
        PaymentReporter.report(application, msg, null);
    }
    // endregion

    /***================ 处理商品详情事件 ================***/
    private ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
            // A null BillingResult ends the callback with no status. A null result or product list
            // is treated as empty.
            if (billingResult == null) {
                AppLogger.log(TAG, "onSkuDetailsResponse: null BillingResult");
                return;
            }

            List<ProductDetails> productDetailsList = productDetailsResult != null ? productDetailsResult.getProductDetailsList() : null;
            if (productDetailsList == null) {
                productDetailsList = Collections.emptyList();
            }

            // Get the response code and log
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            String tipToUser = responseCode + " " + debugMessage;
            int statusCode = 6;
            String tipMessage = "";
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    AppLogger.log(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    // An OK response with no products stores empty collections and status 6, so
                    // statusListener.onProductQueryFailed fires. The posted event keeps status
                    // code 6 from its initial value.
                    if (productDetailsList.isEmpty()) {
                        updateStatus(6, "");
                        productDetailsMapLiveData.postValue(Collections.emptyMap());
                        productDetailsListLiveData.postValue(Collections.emptyList());
                        AnalyticsTracker.trackProductQueryFinished();
                        AppLogger.log(TAG, "onSkuDetailsResponse: Found null SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                        tipMessage = "Found null SkuDetails";
                    } else {
                        // Entries are keyed by product ID, and a repeated ID keeps the last
                        // details. Status 5 is stored afterwards, which calls
                        // statusListener.onProductsLoaded, and the posted event carries the
                        // product count.
                        Map<String, ProductDetails> productDetailsMap = new HashMap<>();
                        for (ProductDetails details : productDetailsList) {
                            productDetailsMap.put(details.getProductId(), details);
                            AppLogger.log(TAG, "productDetail: " + details.toString());
                        }
                        productDetailsListLiveData.postValue(productDetailsList);
                        productDetailsMapLiveData.postValue(productDetailsMap);
                        SubscriptionInfo subscriptionInfo = buildSubscriptionInfo(productDetailsMapLiveData);
                        if (subscriptionInfo != null) {
                            SubscriptionCache.getInstance().subscriptionInfo = subscriptionInfo;
                        }
                        OfferPrefs offerPrefs = new OfferPrefs(SwanApplication.getContext());
                        offerPrefs.saveSubscriptionInfo(subscriptionInfo);

                        statusCode = 5;
                        updateStatus(statusCode, "");
                        tipMessage = "拉取到商品" + productDetailsList.size() + "个";
                        AnalyticsTracker.trackProductQueryFinished();
                        AppLogger.log(TAG, "onSkuDetailsResponse: Found " + productDetailsMap.size() + " SkuDetails");
                    }
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.USER_CANCELED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    tipMessage = "拉取失败: " + tipToUser;
                    AppLogger.log(TAG, "onSkuDetailsResponse: " + tipToUser);
                    // USER_CANCELED stores nothing. FEATURE_NOT_SUPPORTED stores 18, and every
                    // other listed code stores 6, each with the debug message as tipToUser and a
                    // failure analytics event. The posted event uses status 0 in every failure
                    // case.
                    if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        statusCode = 0;
                    } else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                        updateStatus(6, debugMessage);
                        AnalyticsTracker.trackProductQueryFailed(tipToUser);
                        statusCode = 0;
                    } else if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                        updateStatus(18, debugMessage);
                        AnalyticsTracker.trackProductQueryFailed(tipToUser);
                        statusCode = 0;
                    } else {
                        updateStatus(6, debugMessage);
                        AnalyticsTracker.trackProductQueryFailed(tipToUser);
                        statusCode = 0;
                    }
                    break;
                default:
                    // Codes not listed above post status 0 with an empty message, and store
                    // nothing.
                    statusCode = 0;
                    break;
            }
            postStatusMessage(statusCode, tipMessage);
        }
    };

    // region =========== 状态通知 =======

    private void postStatusMessage(int statusCode, String tipMessage) {
        // Both wrappers post with responseCode 0. postStatusMessage also leaves tipToUser empty,
        // while postStatusTip passes a user-facing text.
        postStatus(statusCode, 0, "", tipMessage);
    }

    private void postStatusTip(int statusCode, String tipToUser, String tipMessage) {
        postStatus(statusCode, 0, tipToUser, tipMessage);
    }

    private void postStatus(int statusCode, int responseCode, String tipToUser, String tipMessage) {
        // Builds the event with all four values and posts it on statusEvents. Unlike updateStatus,
        // it neither touches currentStatus nor calls statusListener.
        BillingStatus status = BillingStatus.builder().status(statusCode).responseCode(responseCode)
                .tipToUser(tipToUser).tipMessage(tipMessage).build();
        statusEvents.postValue(status);
    }

    //更新状态
    private void updateStatus(int statusCode, String tipToUserKt) {
        // Stores the status as currentStatus. Only codes 6 and 18 (onProductQueryFailed), 5
        // (onProductsLoaded), 100 (onServiceDisconnected) and 3 (onConnectFailed) reach the
        // listener; codes such as 1 and 4 are only stored.
        BillingStatus status = BillingStatus.builder().status(statusCode).tipToUser(tipToUserKt).build();
        currentStatus = status;
        if (statusCode == 6 || statusCode == 18) {
            if (statusListener != null) {
                statusListener.onProductQueryFailed(status);
            }
        } else if (statusCode == 5) {
            if (statusListener != null) {
                statusListener.onProductsLoaded(status);
            }
        } else if (statusCode == 100) {
            if (statusListener != null) {
                statusListener.onServiceDisconnected(status);
            }
        } else if (statusCode == 3) {
            if (statusListener != null) {
                statusListener.onConnectFailed(status);
            }
        }
    }
    // endregion

    // region =========== 供同包的回调类访问 =======

    static Handler accessMainHandler(BillingClientLifecycle lifecycle) {
        // Each accessor forwards straight to the private member with no extra checks.
        // accessSetAckFromUserPurchaseFlow writes the same flag that the two listeners set.
        return lifecycle.mainHandler;
    }

    static Set accessPendingAckTokens(BillingClientLifecycle lifecycle) {
        return lifecycle.pendingAckTokens;
    }

    static Application accessApplication(BillingClientLifecycle lifecycle) {
        return lifecycle.application;
    }

    static String accessLastPurchaseDebugInfo(BillingClientLifecycle lifecycle) {
        return lifecycle.lastPurchaseDebugInfo;
    }

    static void accessSetAckFromUserPurchaseFlow(BillingClientLifecycle lifecycle, boolean value) {
        lifecycle.ackFromUserPurchaseFlow = value;
    }

    /**
     * This is the only route into acknowledgePurchaseInternal with a caller-chosen retryCount and
     * flow flag; acknowledgePurchase always passes 0 and the current flag.
     */
    static void accessAcknowledgePurchase(BillingClientLifecycle lifecycle, Purchase purchase, int retryCount, boolean isFromUserPurchaseFlow) {
        lifecycle.acknowledgePurchaseInternal(purchase, retryCount, isFromUserPurchaseFlow);
    }

    static void accessAfterPurchaseHandle(BillingClientLifecycle lifecycle, PayData payData) {
        lifecycle.afterPurchaseHandle(payData);
    }

    static void accessClearVipStatus(BillingClientLifecycle lifecycle) {
        lifecycle.clearVipStatus();
    }

    static void accessPostStatus(BillingClientLifecycle lifecycle, int statusCode, int responseCode, String tipToUser, String tipMessage) {
        lifecycle.postStatus(statusCode, responseCode, tipToUser, tipMessage);
    }

    static void accessPostStatusMessage(BillingClientLifecycle lifecycle, int statusCode, String tipMessage) {
        lifecycle.postStatusMessage(statusCode, tipMessage);
    }

    static void accessPostStatusTip(BillingClientLifecycle lifecycle, int statusCode, String tipToUser, String tipMessage) {
        lifecycle.postStatusTip(statusCode, tipToUser, tipMessage);
    }

    /**
     * The raw List is passed on unchecked as a list of Purchase.
     */
    static void accessProcessPurchases(BillingClientLifecycle lifecycle, List purchaseList) {
        lifecycle.processPurchases(purchaseList);
    }

    static void accessSendPaymentData(BillingClientLifecycle lifecycle, PayData payData) {
        lifecycle.sendPaymentData(payData);
    }

    static void accessUpdateStatus(BillingClientLifecycle lifecycle, int statusCode, String tipToUser) {
        lifecycle.updateStatus(statusCode, tipToUser);
    }

    static PayData accessToPayData(BillingClientLifecycle lifecycle, Purchase purchase) {
        return lifecycle.toPayData(purchase);
    }

    static boolean accessIsRetryableResponse(int responseCode) {
        return isRetryableResponse(responseCode);
    }

    static boolean accessIsNewerPurchase(Purchase candidate, Purchase best) {
        return isNewerPurchase(candidate, best);
    }
    // endregion

    /** 候选优惠：基础段、试用段、折扣段及其类型和 offerToken */
    private static class OfferCandidate {
        /**
         * Holds one evaluated offer with its phases and type. trialPhase and discountPhase are
         * null when absent, and candidates built for a replacement always leave both null.
         */
        final ProductDetails.SubscriptionOfferDetails offerDetails;
        final ProductDetails.PricingPhase basePhase;
        final ProductDetails.PricingPhase trialPhase;
        final ProductDetails.PricingPhase discountPhase;
        final OfferType offerType;
        final String offerToken;

        OfferCandidate(ProductDetails.SubscriptionOfferDetails offerDetails, ProductDetails.PricingPhase basePhase,
                ProductDetails.PricingPhase trialPhase, ProductDetails.PricingPhase discountPhase, OfferType offerType) {
            this.offerDetails = offerDetails;
            this.basePhase = basePhase;
            this.trialPhase = trialPhase;
            this.discountPhase = discountPhase;
            this.offerType = offerType;
            // Falls back to an empty string without offer details, and launchPurchaseFlow treats
            // an empty token as no offer.
            this.offerToken = offerDetails != null ? offerDetails.getOfferToken() : "";
        }
    }
}
