// Lines moved out of src/main/java/app/vpn/StopWorker.kt: kinds 1 to 4, lambdas of the ironSource, Vungle
// and Firebase Crashlytics SDKs that no app code constructs, with their imports and the kind 2 constructor.
// Not compiled.

import android.util.Log
import com.ironsource.F3
import com.ironsource.Za
import com.ironsource.q0_2
import com.ironsource.sdk.controller.v_2
import com.vungle.ads.internal.network.q_2
import com.vungle.ads.internal.network.r_2
import events.EventRecord
import reports.FileDirectory
import reports.ReportPersistence
import sessions.SessionInfo

    /**
     * Builds kind 2. Note that flagRef and descriptor receive the two strings.
     */
    constructor(
        parsedInvoke: v_2.s_2?,
        managedGrant: Boolean,
        appReturnValue: String?,
        retainedArgs: String?
    ) : this(2, parsedInvoke, appReturnValue, retainedArgs, managedGrant)


            1 -> Za.a_2.b(target as q0_2?, flagRef as String?, descriptor as F3?, skipCleanup)

            2 -> v_2.s_2.l(target as v_2.s_2?, skipCleanup, flagRef as String?, descriptor as String?)

            3 -> r_2.a(target as r_2?, flagRef as q_2?, descriptor as String?, skipCleanup)

            else -> {
                val directory = target as FileDirectory
                val event = flagRef as EventRecord?
                val session = descriptor as SessionInfo
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", "disk worker: log non-fatal event to persistence", null)
                }
                (directory.persistence as ReportPersistence).persistEvent(event, session.id, skipCleanup)
            }
