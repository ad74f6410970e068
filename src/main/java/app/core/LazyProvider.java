package app.core;

import android.net.NetworkRequest;

import app.functions.Invokable;
import app.lang.UnitResult;

import com.chartboost.sdk.internal.interruption.InterruptionController;
import com.ironsource.C9;
import com.ironsource.Ge;
import com.ironsource.Mb;
import com.tencent.mmkv.MMKV;
import com.belvetec.ang.service.V2RayVpnService;

/**
 * Each instance returns one fixed value chosen by kind. invoke does no caching of its own, so each
 * call makes the call or builds the object again.
 */
public final class LazyProvider implements Invokable {
    public final int kind;

    public LazyProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 5 open MMKV instances by fixed ID, and the ID names the stored data, so
        // changing one string points at different data. Any kind above 28 or below 0 takes the
        // default branch.
        switch (kind) {
            case 0:
                return MMKV.p("MAIN");
            case 1:
                return MMKV.p("SERVER_CONFIG");
            case 2:
                return MMKV.p("SERVER_RAW");
            case 3:
                return MMKV.p("SERVER_AFF");
            case 4:
                return MMKV.p("ASSET");
            case 5:
                return MMKV.p("SETTING");
            case 6:
                return UnitResult.INSTANCE;
            case 7:
                return Boolean.TRUE;
            case 8:
                // Reading the companion field makes V2RayVpnService initialize before the request
                // is built.
                Object obj = V2RayVpnService.Companion;
                // capabilities 12 and 13
                return new NetworkRequest.Builder().addCapability(12).addCapability(13).build();
            case 9:
                return InterruptionController.l();
            case 10:
                return C9.c();
            case 11:
                return Ge.s();
            case 12:
                return Ge.h();
            case 13:
                return Mb.X0();
            case 14:
                return Mb.V0();
            case 15:
                return Mb.Y0();
            case 16:
                return Mb.T0();
            case 17:
                return Mb.H0();
            case 18:
                return Mb.I0();
            case 19:
                return Mb.F0();
            case 20:
                return Mb.N0();
            case 21:
                return Mb.G0();
            case 22:
                return Mb.S0();
            case 23:
                return Mb.L0();
            case 24:
                return Mb.U0();
            case 25:
                return Mb.W0();
            case 26:
                return Mb.R0();
            case 27:
                return Mb.K0();
            case 28:
                return Mb.P0();
            default:
                return Mb.J0();
        }
    }

    /**
     * This constructor ignores its argument and always gives kind 6.
     */
    public LazyProvider(androidx.room.h_2 room) {
        kind = 6;
    }
}
