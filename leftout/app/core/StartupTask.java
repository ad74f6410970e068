// Lines moved out of src/main/java/app/core/StartupTask.java: kinds 2, 5, 6, 8, 12 to 21 and the
// default branch, which only forward to a Chartboost, Vungle, datatransport or InMobi SDK static
// call and which no app code constructs, with the imports they used. Not compiled.

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.internal.interruption.InterruptionController;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;
import com.inmobi.media.Fm;
import com.inmobi.media.Lm;
import com.inmobi.media.X3;
import com.inmobi.media.Y5;
import com.inmobi.media.hj_2;
import com.inmobi.media.qk_2;
import com.vungle.ads.internal.AnalyticsClient;

            case 2:
                InterruptionController.h();
                return;
            case 5:
                AnalyticsClient.a();
                return;
            case 6: {
                int value = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
            }
            case 8:
                Chartboost.b();
                return;
            case 12:
                Fm.b();
                return;
            case 13:
                Lm.d();
                return;
            case 14:
                X3.a();
                return;
            case 15:
                Y5.H();
                return;
            case 16:
                Y5.F();
                return;
            case 17:
                Y5.N();
                return;
            case 18:
                Y5.J();
                return;
            case 19:
                Y5.P();
                return;
            case 20:
                Y5.L();
                return;
            case 21:
                hj_2.c();
                return;
            default:
                qk_2.b();
                return;
