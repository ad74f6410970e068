/*
 * The four overrides share one shape: they build the unsigned decimal string, then route it by the
 * flag fixed at construction. The superclass is built with the same 13 and false arguments as
 * IndentingWriter.
 */
package serialization;

import androidx.appcompat.app.k0_2;
import androidx.constraintlayout.widget.v_2;

/**
 * Writes numbers as their unsigned values; the flag chooses between t and r for output.
 */
public final class UnsignedNumberWriter extends k0_2 {

    public final boolean unsigned;

    public UnsignedNumberWriter(v_2 w, boolean unsigned) {
        super(w, 13, false);
        this.unsigned = unsigned;
    }

    @Override
    public final void n(byte value) {
        // Masking the signed byte gives its unsigned value, so -1 prints as "255" and -128 as
        // "128".
        String stringValue = String.valueOf(value & 0xff);
        if (unsigned) {
            t(stringValue);
            return;
        }
        r(stringValue);
    }

    @Override
    public final void s(short value) {
        // The mask maps short -1 to "65535".
        String stringValue = String.valueOf(value & 0xffff);
        if (unsigned) {
            t(stringValue);
            return;
        }
        r(stringValue);
    }

    @Override
    public final void p(int value) {
        // -1 prints as "4294967295".
        String stringValue = Integer.toUnsignedString(value);
        if (unsigned) {
            t(stringValue);
            return;
        }
        r(stringValue);
    }

    @Override
    public final void q(long value) {
        // -1 prints as "18446744073709551615".
        String stringValue = Long.toUnsignedString(value);
        if (unsigned) {
            t(stringValue);
            return;
        }
        r(stringValue);
    }


}
