// Lines moved out of src/main/java/app/vpn/server/ServerFilter.java: modes 1 to 6 (commons-lang3
// BackgroundInitializer and Predicates lambdas under shortened names) and the former default mode (a
// File test), which no app code constructs, with their imports. Not compiled.

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import org.apache.commons.lang3.concurrent.BackgroundInitializer;
import org.apache.commons.lang3.function.Predicates;

            case 1: return ((BackgroundInitializer) object).isInitialized();
            case 2: return Objects.nonNull((Throwable) object);
            case 3: return Predicates.b(object);
            case 4: return Predicates.a(object);
            case 5: return Objects.nonNull((ConcurrentMap) object);
            case 6: return ((Integer) object).intValue() != 0;
            default: return ((File) object).exists();
