/*
 * Purchase details. The boxed Long times stay null when absent, unlike the primitive autoRenewing
 * and purchaseType.
 */
package com.fenrivel.haloswan.ui.model;

import java.io.Serializable;

public class PaymentDetailResult implements Serializable {
    public String productId;
    public String orderId;

    public Long startTimeMillis;
    public Long expiryTimeMillis;
    public Long userCancellationTimeMillis; // 可能为空
    public boolean autoRenewing;
    public String countryCode;
    public int purchaseType;
}
