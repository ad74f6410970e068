package util;

import app.media.AppHelper;
import app.ui.handlers.CodecProbe;
import app.vpn.crypto.ByteStringFactory;
import com.google.common.util.concurrent.q0_2;

public abstract class CommonUtils {
    /**
     * Throws NullPointerException carrying the given message when object is null, and does nothing
     * otherwise.
     */
    public static void checkNotNull(Object object, String message){
        if (object == null)
            throw new NullPointerException(message);
    }

    public static final q0_2 lockStripes = new q0_2(4);

    /**
     * These shared static instances are created once, when the class is first loaded.
     */
    public static final ByteStringFactory blockCache = new ByteStringFactory(12);

    public static final CodecProbe tokenCache = new CodecProbe(12);

    public static final AppHelper registry = new AppHelper();
}
