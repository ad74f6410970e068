/*
 * Serializes Java objects to JSON with Android's JsonWriter and acts as both the object and value
 * context handed to registered encoders. encodeObject dispatches on the runtime type. Null,
 * numbers, arrays, collections and maps are written directly. Other objects go first to an
 * ObjectEncoder for their exact class, then to a ValueEncoder, then, unless they are enums, to the
 * fallback encoder. Enums become their number or name. Encoders call back through the add methods,
 * so nested values recurse into the same writer. No method here flushes or closes the Writer
 * passed in.
 */
package app.encoding.json;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;

import encoders.Encoder;
import encoders.FieldDescriptor;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;
import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JsonValueWriter implements ObjectEncoderContext, ValueEncoderContext {
    public final JsonWriter writer;
    /**
     * Both maps are keyed by Class and looked up with getClass(), so a subclass needs its own
     * entry to match.
     */
    public final Map objectEncoders;
    public final Map valueEncoders;
    public final ObjectEncoder fallbackEncoder;
    /**
     * When true, encodeField omits a null-valued field entirely, name included; when false, it
     * writes the name followed by null.
     */
    public final boolean ignoreNullValues;
    public final boolean contextActive;

    public JsonValueWriter(Writer writer, HashMap objectEncoders, HashMap valueEncoders, EntryEncoder fallbackEncoder, boolean ignoreNullValues) {
        this.contextActive = true;
        this.writer = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        // field.a is passed to writer.name. JsonWriter expects exactly one value after each name,
        // so every add writes both.
        String name = field.a;
        checkActive();
        this.writer.name(name);
        checkActive();
        this.writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        String name = field.a;
        checkActive();
        this.writer.name(name);
        checkActive();
        this.writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        String name = field.a;
        checkActive();
        this.writer.name(name);
        checkActive();
        this.writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
        String name = field.a;
        checkActive();
        this.writer.name(name);
        checkActive();
        this.writer.value(value);
        return this;
    }

    @Override
    public final ValueEncoderContext add(String value) throws IOException {
        checkActive();
        this.writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        // Object values go through encodeField, so null handling follows ignoreNullValues and
        // nested objects recurse.
        encodeField(value, field.a);
        return this;
    }

    public final void checkActive() {
        if (!this.contextActive) throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
    }

    public final JsonValueWriter encodeObject(Object obj) throws IOException {
        JsonWriter jsonWriter = this.writer;
        if (obj == null) {
            jsonWriter.nullValue();
            return this;
        }
        if (obj instanceof Number) {
            // Boxed scalars such as Integer or Double are written as JSON numbers; arrays of them
            // are handled below.
            jsonWriter.value((Number) obj);
            return this;
        }
        if (obj.getClass().isArray()) {
            if (obj instanceof byte[]) {
                checkActive();
                // Flag 2 is Base64.NO_WRAP, so the bytes become one unbroken string: {1, 2, 3}
                // encodes as "AQID".
                jsonWriter.value(Base64.encodeToString((byte[]) obj, 2));
                return this;
            }

            // All other arrays become JSON arrays. Primitive elements are written directly, so
            // int[]{1, 2} gives [1,2]; object elements recurse and may be null, nested arrays or
            // maps.
            jsonWriter.beginArray();
            int i = 0;
            if (obj instanceof int[]) {
                int[] iArr = (int[]) obj;
                int length = iArr.length;
                while (i < length) {
                    jsonWriter.value(iArr[i]);
                    i++;
                }
            } else {
                if (obj instanceof long[]) {
                    long[] jArr = (long[]) obj;
                    int length2 = jArr.length;
                    while (i < length2) {
                        long j = jArr[i];
                        checkActive();
                        this.writer.value(j);
                        i++;
                    }
                } else if (obj instanceof double[]) {
                    double[] dArr = (double[]) obj;
                    int length3 = dArr.length;
                    while (i < length3) {
                        jsonWriter.value(dArr[i]);
                        i++;
                    }
                } else if (obj instanceof boolean[]) {
                    boolean[] zArr = (boolean[]) obj;
                    int length4 = zArr.length;
                    while (i < length4) {
                        jsonWriter.value(zArr[i]);
                        i++;
                    }
                } else if (obj instanceof Number[]) {
                    Number[] numberArr = (Number[]) obj;
                    int length5 = numberArr.length;
                    while (i < length5) {
                        encodeObject(numberArr[i]);
                        i++;
                    }
                } else {
                    Object[] objArr = (Object[]) obj;
                    int length6 = objArr.length;
                    while (i < length6) {
                        encodeObject(objArr[i]);
                        i++;
                    }
                }
            }
            jsonWriter.endArray();
            return this;
        }

        if (obj instanceof Collection) {
            jsonWriter.beginArray();
            // A Collection becomes a JSON array in its iteration order, each element encoded
            // recursively.
            for (Object obj2 : (Collection) obj) {
                encodeObject(obj2);
            }
            jsonWriter.endArray();
            return this;
        }
        if (obj instanceof Map) {
            jsonWriter.beginObject();
            // Map keys are cast to String, and a non-String key ends in EncodingException. Values
            // follow encodeField: with ignoreNullValues, {"a": null, "b": 1} becomes {"b":1}.
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                Object key = entry.getKey();
                try {
                    encodeField(entry.getValue(), (String) key);
                } catch (ClassCastException e) {
                    throw new EncodingException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", new Object[]{key, key.getClass()}), e);
                }
            }
            jsonWriter.endObject();
            return this;
        }
        // The ObjectEncoder only adds fields; this method opens and closes the surrounding JSON
        // object.
        ObjectEncoder objectEncoder = (ObjectEncoder) this.objectEncoders.get(obj.getClass());
        if (objectEncoder != null) {
            jsonWriter.beginObject();
            objectEncoder.encode(obj, this);
            jsonWriter.endObject();
            return this;
        }
        // A ValueEncoder gets no wrapping and must write exactly one value itself, as
        // PrimitiveValueEncoder does.
        Encoder valueEncoder = (ValueEncoder) this.valueEncoders.get(obj.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(obj, this);
            return this;
        }
        // Non-enum objects with no registered encoder reach the fallback inside an object. An
        // EntryEncoder with any type other than 1 throws EncodingException there.
        if (!(obj instanceof Enum)) {
            jsonWriter.beginObject();
            this.fallbackEncoder.encode(obj, this);
            jsonWriter.endObject();
            return this;
        }
        // Enums implementing NumberedEnum are written as getNumber(), and all other enums as
        // name().
        if (obj instanceof NumberedEnum) {
            int number = ((NumberedEnum) obj).getNumber();
            checkActive();
            this.writer.value(number);
            return this;
        }
        String obj3 = ((Enum) obj).name();
        checkActive();
        this.writer.value(obj3);
        return this;
    }

    public final JsonValueWriter encodeField(Object value, String str) throws IOException {
        // With ignoreNullValues false, a null value still writes its name and then null. With true
        // it writes nothing, so the two modes give different field counts for the same object.
        boolean z = this.ignoreNullValues;
        JsonWriter jsonWriter = this.writer;
        if (z) {
            if (value == null) {
                return this;
            }
            checkActive();
            jsonWriter.name(str);
            encodeObject(value);
            return this;
        }
        checkActive();
        jsonWriter.name(str);
        if (value == null) {
            jsonWriter.nullValue();
            return this;
        }
        encodeObject(value);
        return this;
    }

    @Override
    public final ValueEncoderContext add(boolean bool) throws IOException {
        checkActive();
        this.writer.value(bool);
        return this;
    }
}
