// Lines moved out of src/main/java/app/core/DispatchTask.java: kinds 4 and 5 (ironSource SDK lambdas) and
// kind 11 (a Firebase Crashlytics log write), which no app code constructs, with their imports. Not compiled.

import com.ironsource.Ia;
import com.ironsource.Za;
import com.ironsource.f3_2;
import com.unity3d.mediation.LevelPlayAdError;
import app.crash.CrashExceptionHandler;
import app.crash.CrashHandlerHolder;
import app.crashlog.CrashLogWriter;

            case 4:
                Ia.d((Ia) this.target, (f3_2.c_2) this.extra, this.arg);
                return;
            case 5:
                Za.f((Za) this.target, this.arg, (LevelPlayAdError) this.extra);
                return;
            case 11: {
                CrashHandlerHolder holder3 = (CrashHandlerHolder) this.target;
                long arg = this.arg;
                String str = (String) this.extra;
                com.google.firebase.crashlytics.internal.common.a_2 crashlyticsController = holder3.controller;
                CrashExceptionHandler exceptionHandler = crashlyticsController.n;
                // A null handler counts as not handling, so the log is written. While a crash is
                // being handled, the write is skipped.
                if (exceptionHandler == null || !exceptionHandler.isHandling.get()) {
                    ((CrashLogWriter) crashlyticsController.i.c).write(arg, str);
                    return;
                }
                return;
            }
