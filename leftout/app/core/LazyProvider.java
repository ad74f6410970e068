// Lines moved out of src/main/java/app/core/LazyProvider.java: kinds 9 and up (Chartboost and
// LevelPlay SDK internals) and the Room constructor for kind 6 (androidx.room.h_2), which no app code
// constructs; and the companion read of kind 8 (an unused local that only loads V2RayVpnService,
// the class that asks for kind 8). Not compiled.

import com.chartboost.sdk.internal.interruption.InterruptionController;
import com.ironsource.C9;
import com.ironsource.Ge;
import com.ironsource.Mb;
import com.belvetec.ang.service.V2RayVpnService;

            case 8:
                // Reading the companion field makes V2RayVpnService initialize before the request
                // is built.
                Object obj = V2RayVpnService.Companion;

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

    /**
     * This constructor ignores its argument and always gives kind 6.
     */
    public LazyProvider(androidx.room.h_2 room) {
        kind = 6;
    }
