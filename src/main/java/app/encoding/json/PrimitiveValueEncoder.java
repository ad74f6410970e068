/*
 * ValueEncoder that writes a single bare value. Type 0 casts the value to String and calls
 * add(String); any other type casts it to Boolean and passes it to add. A value of the wrong class
 * throws ClassCastException.
 */
package app.encoding.json;

import encoders.ValueEncoder;
import encoders.ValueEncoderContext;

import java.io.IOException;

public final class PrimitiveValueEncoder implements ValueEncoder {
    public final int type;

    public PrimitiveValueEncoder(int type) {
        this.type = type;
    }

    @Override
    public final void encode(Object value, Object encoderContext) throws IOException {
        int i = this.type;
        switch (i) {
            case 0:
                String string = (String) value;
                ((ValueEncoderContext) encoderContext).add(string);
                return;

            default:
                Boolean bool = (Boolean) value;
                ValueEncoderContext entryEncoder = (ValueEncoderContext) encoderContext;
                entryEncoder.add(bool);
        }
    }
}
