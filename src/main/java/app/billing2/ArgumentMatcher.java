package app.billing2;

import java.util.function.Predicate;

/**
 * Predicate on a string value whose test is chosen by mode; mode 0 matches
 * purchase requests whose purchase token equals the value. (Modes 1 to 8, commons-lang3 predicate
 * lambdas, stand in leftout/app/billing2/ArgumentMatcher.java.)
 */
public final class ArgumentMatcher implements Predicate {
    public final int mode;
    public final String value;

    /**
     * The value may be null; in mode 0 such a matcher matches nothing.
     */
    public ArgumentMatcher(String value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public boolean test(Object obj) {
        switch (mode) {
            case 0:
                PurchaseRequest pending = (PurchaseRequest) obj;
                // The value is checked first, so a request with a null token never matches, not
                // even a null value.
                return this.value != null && this.value.equals(pending.purchaseToken);
            // The library modes stand in leftout; no app code builds them.
            default:
                return false;
        }
    }

}
