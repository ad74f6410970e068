// Lines moved out of src/main/java/app/billing2/ArgumentMatcher.java: modes 1 to 7 and the default
// mode (commons-lang3 predicate lambdas under shortened names), which no app code constructs, with
// their imports. In their place the switch has a default that returns false. Not compiled.

import java.lang.reflect.Method;
import java.util.Locale;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.RuntimeEnvironment;
import org.apache.commons.lang3.exception.DefaultExceptionContext;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.tuple.Pair;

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
