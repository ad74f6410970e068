package app.core;

import android.net.NetworkRequest;

import com.tencent.mmkv.MMKV;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Each instance returns one fixed value chosen by kind. invoke does no caching of its own, so each
 * call makes the call or builds the object again.
 */
public final class LazyProvider implements Function0 {
    public final int kind;

    public LazyProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 5 open MMKV instances by fixed ID, and the ID names the stored data, so
        // changing one string points at different data. Kinds 9 and up stand in
        // leftout/app/core/LazyProvider.java.
        switch (kind) {
            case 0:
                return MMKV.mmkvWithID("MAIN");
            case 1:
                return MMKV.mmkvWithID("SERVER_CONFIG");
            case 2:
                return MMKV.mmkvWithID("SERVER_RAW");
            case 3:
                return MMKV.mmkvWithID("SERVER_AFF");
            case 4:
                return MMKV.mmkvWithID("ASSET");
            case 5:
                return MMKV.mmkvWithID("SETTING");
            case 6:
                return Unit.INSTANCE;
            case 7:
                return Boolean.TRUE;
            case 8:
                // capabilities 12 and 13
                return new NetworkRequest.Builder().addCapability(12).addCapability(13).build();
        }
        throw new UnsupportedOperationException("kind " + kind);
    }
}
