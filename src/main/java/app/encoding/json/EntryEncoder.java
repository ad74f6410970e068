/*
 * EncodingException-backed ObjectEncoder whose type picks the behaviour. Type 1 writes a Map.Entry
 * as two fields, key then value, through the context's add(FieldDescriptor, Object). Every other
 * type throws EncodingException naming the value's canonical class. That lets it serve as the
 * fallback for types with no registered encoder.
 */
package app.encoding.json;

import com.google.firebase.encoders.EncodingException;

import encoders.FieldDescriptor;
import encoders.ObjectEncoder;
import encoders.ObjectEncoderContext;

import java.io.IOException;
import java.util.Map;

public final class EntryEncoder implements ObjectEncoder {
    public final int type;

    public EntryEncoder(int type) {

        this.type = type;
    }

    @Override
    public final void encode(Object value, Object encoderContext) throws IOException {
        int i = this.type;
        switch (i) {
            case 0:
                // value must be non-null for getClass; JsonValueWriter writes null itself and
                // never reaches an encoder with it.
                throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());

            case 1:
                Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) value;
                ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) encoderContext;
                FieldDescriptor entryFields = fields.EntryFields.keyField;
                // The key field is written before the value field. Through JsonValueWriter, each
                // one follows encodeField's null rule.
                objectEncoderContext.add(entryFields, entry.getKey());
                FieldDescriptor entryFields2 = fields.EntryFields.valueField;
                objectEncoderContext.add(entryFields2, entry.getValue());
                return;

            default:
                throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        }
    }
}
