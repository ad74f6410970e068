package app.billing2;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.ThreadUtils;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailablePredicate;
import org.apache.commons.lang3.reflect.MethodUtils;

import app.proxy2.CachedRecord;
import app.teltetor.CacheEntry;

/**
 * Predicate whose test is chosen by mode; mode 0 matches purchase requests
 * without a purchase token that belong to the same subject as the operand.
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
            case 1:
                return ArrayUtils.m((Object[])operand, obj);
            case 2:
                return Functions.i((org.apache.commons.lang3.Functions.FailablePredicate) operand, obj);
            case 3:
                return ((ThreadUtils.ThreadGroupPredicate) operand).test((ThreadGroup) obj);
            case 4:
                return ((ThreadUtils.ThreadPredicate) operand).test((Thread) obj);
            case 5:
                return Failable.i((FailablePredicate) operand, obj);
            case 6:
                return MethodUtils.d((Class[]) operand, (Method) obj);
            default:
                // True when the entry has no cached record or its value differs.
                HashMap map = (HashMap) operand;
                Map.Entry entry = (Map.Entry) obj;
                CachedRecord cachedRecordIfPresent = (CachedRecord) map.get(entry.getKey());
                return cachedRecordIfPresent == null
                        || !Objects.equals(cachedRecordIfPresent.value, ((CacheEntry) entry.getValue()).value);
        }
    }

}
