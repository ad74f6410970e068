/*
 * Reads and writes JSON numbers as either doubles or floats, chosen by numberKind. Writing unboxes
 * the Number and can pass it to QueryTask.checkFinite first. For doubles it writes the text itself
 * through the writer; for floats it hands a Float to out.value. Reading maps a JSON null to null
 * and otherwise reads a double, narrowing it to float for the float kind.
 */
package app.serialization;

import com.nimbusds.jose.shaded.gson.Strictness;
import com.nimbusds.jose.shaded.gson.TypeAdapter;
import com.nimbusds.jose.shaded.gson.stream.JsonToken;

import java.io.IOException;

import jsonstream.JsonTokenReader;
import jsonstream.JsonTokenWriter;

public final class NumberTypeAdapter extends TypeAdapter {
    public final boolean validate;
    public final int numberKind; // 0=Double, otherwise Float

    /**
     * Creates a double or float type adapter.
     *
     * @param validateRoundTrip whether each value is passed to {@link QueryTask#checkFinite} before writing.
     * @param numberKind        0 for doubles, any other value for floats.
     */
    public NumberTypeAdapter(boolean validateRoundTrip, int numberKind) {
        this.numberKind = numberKind;
        this.validate = validateRoundTrip;
    }

    @Override
    public void write(JsonTokenWriter out, Object o) throws IOException {
        Number value = (Number) o;
        switch (numberKind) {
            case 0: {
                if (value == null) {
                    out.nullValue();
                    return;
                }

                double doubleValue = value.doubleValue();
                if (validate) QueryTask.checkFinite(doubleValue);
                out.writeDeferredName();
                // Non-finite values are rejected unless the writer is LENIENT; in lenient mode NaN
                // goes out as the text NaN from Double.toString.
                if (out.strictness != Strictness.LENIENT && (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue))) {
                    throw new IllegalArgumentException("Numeric values must be finite, but was " + doubleValue);
                }
                // writeDeferredName and beforeValue are called by hand because the text is
                // appended straight to out.writer and not through a value method.
                out.beforeValue();
                out.writer.append(Double.toString(doubleValue));
            }
            break;
            default: {
                if (value == null) {
                    out.nullValue();
                    return;
                }

                // The value is narrowed before the check, so a double such as 1e300 becomes Float
                // infinity when it reaches checkFinite.
                float floatValue = value.floatValue();
                if (validate) QueryTask.checkFinite(floatValue);
                if (!(value instanceof Float)) value = floatValue; // coerce to `Float` type
                out.value(value);
            }
        }
    }

    @Override
    public Object read(JsonTokenReader in) {
        switch (numberKind) {
            case 0:
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return in.nextDouble();
            default:
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // A JSON number such as 3.14 is read as a double and narrowed, giving 3.14f boxed
                // as a Float.
                return (float) in.nextDouble();
        }
    }
}
