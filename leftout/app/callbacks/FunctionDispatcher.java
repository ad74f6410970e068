// Lines moved out of src/main/java/app/callbacks/FunctionDispatcher.java: kinds 2 to 17 and 19,
// library functions (reflection and commons-lang3 helpers, a Firebase Crashlytics profiling-file
// reader) that no app code constructs. Not compiled.

import android.util.JsonReader;
import android.util.Log;

import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.concurrent.UncheckedFuture;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.commons.lang3.tuple.Pair;

import profilingjson.ProfilingRecordParser;
import profilingmodel.ProfilingRecord;
import profilingstore.ProfilingFileStore;

            /**
             * Each case casts obj to the type it expects, so an argument of another type throws
             * ClassCastException instead of returning a value.
             */
            case 2:
                return ((Field) obj).getName();
            case 3:
                /**
                 * Objects.toString gives "null" for a null obj, where the cases that call a method
                 * on obj would throw.
                 */
                return Objects.toString(obj);
            case 4:
                /**
                 * The wrapper lets callers read the future's result without handling its checked
                 * exceptions.
                 */
                return UncheckedFuture.on((Future) obj);
            case 5:
                return ((Pair) obj).getValue();
            case 6:
                /**
                 * The cast assumes the pair's key is a String, while case 5 returns the value
                 * uncast.
                 */
                return (String) ((Pair) obj).getKey();
            case 7:
                /**
                 * String.valueOf turns a null class into "null" rather than throwing.
                 */
                return String.valueOf((Class) obj);
            case 8:
                return ((Method) obj).toString();
            case 9:
                return ClassUtils.getName((Class) obj);
            case 10:
                return MethodUtils.i((Integer) obj);
            case 11:
                /**
                 * Only methods declared by the class itself are returned, not inherited ones, and
                 * case 12 can stream such an array.
                 */
                return ((Class) obj).getDeclaredMethods();
            case 12:
                return Stream.of((Method[]) obj);
            case 13:
                return ((StringBuilder) obj).toString();
            case 14:
                return ((StringJoiner) obj).toString();
            case 15:
                return StrBuilder.b((Integer) obj);
            case 16:
                return StrBuilder.d((Integer) obj);
            case 17:
                /**
                 * getName drops the directory, so only the last path element is compared, exactly
                 * and case-sensitively.
                 */
                String str2 = ((File) obj).getName();
                // Maps the file name to a trigger type code. Any other name gives 0.
                if (str2.equals("trigger-type-anomaly")) {
                    return 8;
                }
                if (str2.equals("trigger-type-oom")) {
                    return 7;
                }
                return 0;
            case 19:
                final File theFile = (File) obj;
                /**
                 * A read failure and a parse failure both end as an empty Optional, so callers see
                 * no exception.
                 */
                try {
                    String str3 = ProfilingFileStore.readFile(theFile);
                    ProfilingRecord parsed;
                    // The reader is closed whether parsing succeeds or fails.
                    try (JsonReader jsonReader = new JsonReader(new StringReader(str3))) {
                        parsed = ProfilingRecordParser.parse(jsonReader);
                    } catch (IllegalStateException e23) {
                        // Turning the parser's IllegalStateException into an IOException sends
                        // malformed JSON to the same catch and log as an unreadable file.
                        throw new IOException(e23);
                    }
                    return Optional.of(parsed);
                } catch (IOException e) {
                    Log.w("FirebaseCrashlytics", "Unable to read the Profiling Manager file ", e);
                    return Optional.empty();
                }
