// Lines moved out of src/main/java/app/billing2/PurchaseFilter.java: modes 1 to 6 (commons-lang3
// predicate lambdas under shortened names) and the default mode (a cached-record comparison), which
// no app code constructs, with their imports. In their place the switch has a default that
// returns false. Not compiled.

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.ThreadUtils;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailablePredicate;
import org.apache.commons.lang3.reflect.MethodUtils;

import app.proxy2.CachedRecord;
import app.teltetor.CacheEntry;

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
