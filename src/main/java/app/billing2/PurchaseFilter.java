package app.billing2;

import java.util.function.Predicate;

/**
 * Predicate whose test is chosen by mode; mode 0 matches purchase requests
 * without a purchase token that belong to the same subject as the operand. (The commons-lang3 and
 * cached-record modes stand in leftout/app/billing2/PurchaseFilter.java.)
 */
public final class PurchaseFilter implements Predicate {
    /**
     * The operand's type must fit the mode, or test throws ClassCastException.
     */
    public final Object operand;

    public final int mode;

    public PurchaseFilter(Object operand, int mode) {
        this.mode = mode;
        this.operand = operand;
    }

    @Override
    public boolean test(Object obj) {
        switch (mode) {
            case 0:
                // A null operand here throws NullPointerException when isSameSubject is called.
                Identity identity = (Identity) operand;
                PurchaseRequest pending = (PurchaseRequest) obj;
                // Only requests still waiting for a token match. Because the generation is
                // ignored, a request from an earlier session of the same subject matches too. A
                // request with a null identity never matches.
                return pending.purchaseToken == null && identity.isSameSubject(pending.identity);
            default:
                return false;
        }
    }

}
