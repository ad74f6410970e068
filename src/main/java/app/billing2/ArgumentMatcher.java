package app.billing2;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.function.Predicate;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.RuntimeEnvironment;
import org.apache.commons.lang3.exception.DefaultExceptionContext;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Predicate on a string value whose test is chosen by mode; mode 0 matches
 * purchase requests whose purchase token equals the value.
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
            case 1:
                return LocaleUtils.d(this.value, (Locale) obj);
            case 2:
                return LocaleUtils.a(this.value, (Locale) obj);
            case 3:
                return RuntimeEnvironment.a(this.value, (String) obj);
            case 4:
                return DefaultExceptionContext.a(this.value, (Pair) obj);
            case 5:
                return DefaultExceptionContext.c(this.value, (Pair) obj);
            case 6:
                return DefaultExceptionContext.b(this.value, (Pair) obj);
            case 7:
                return MethodUtils.f(this.value, (Method) obj);
            // Every mode outside 0 to 7, including negative ones, lands here.
            default:
                return MethodUtils.e(this.value, (Method) obj);
        }
    }

}
