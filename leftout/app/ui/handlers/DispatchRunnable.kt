// Lines moved out of src/main/java/app/ui/handlers/DispatchRunnable.kt: opcodes 6 to 26 and 28,
// which no app code constructs: a Firebase datatransport upload (6), InMobi SDK lambdas (7 to 25),
// the Fragment strict-mode PENALTY_DEATH rethrow (26) and a job runner (28), with the imports
// they used. Not compiled.

import com.inmobi.ads.AdMetaInfo
import app.delivery.DeliveryContext
import app.delivery.DeliveryRuntime
import app.jobs.JobRunner
import app.jobs.QueuedJob
import app.receipts.ReceiptRecord
import app.reports.ReportQueue

            6 -> {
                // Both casts run before the try block, so firstArg must be a ReportQueue and
                // secondArg a CountDownLatch. A value of another type throws here, and the latch
                // below is then never counted down, so a thread waiting on it stays blocked.
                val batch = firstArg as ReportQueue
                val signal = secondArg as java.util.concurrent.CountDownLatch
                try {
                    // The DeliveryContext cast is inside the try, so a transport context of
                    // another type lands in the catch just like a failed upload. Either way the
                    // upload is skipped and the latch is still released. The uploader receives the
                    // context with priority HIGHEST.
                    val record = (batch.transport.transportContext as DeliveryContext).withPriority(com.google.android.datatransport.Priority.HIGHEST)
                    DeliveryRuntime.getInstance().uploader.upload(record, 1)
                } catch (_: Exception) {
                }
                // Reached after any Exception from the upload, so a thread waiting on the latch is
                // released.
                signal.countDown()
            }
            7 -> {
                val info = firstArg as ReceiptRecord
                // Branches 7 to 25 only forward their two arguments to a static call.
                val inMobiCol = secondArg as com.inmobi.media.Ai
                com.inmobi.media.Bi.a(info, inMobiCol)
            }
            8 -> {
                val sender = firstArg as com.inmobi.media.Ej
                val br = secondArg as String
                com.inmobi.media.Ej.d(sender, br)
            }
            9 -> {
                val thiz = firstArg as com.inmobi.media.s3
                val message = secondArg as com.inmobi.media.J3
                com.inmobi.media.J3.a(thiz, message)
            }
            /**
             * Opcodes 10 to 15 all call Pm.a. The overload is picked at compile time from the
             * declared type of the second cast, so changing a cast here changes which method runs,
             * not only which values are accepted.
             */
            10 -> {
                val adInfo = firstArg as com.inmobi.media.Pm
                val adMeta = secondArg as AdMetaInfo
                com.inmobi.media.Pm.a(adInfo, adMeta)
            }
            11 -> {
                val adInfo = firstArg as com.inmobi.media.Pm
                val receiver = secondArg as String
                com.inmobi.media.Pm.a(adInfo, receiver)
            }
            12 -> {
                val adInfo = firstArg as com.inmobi.media.Pm
                // Only the Map type is checked at runtime. The String key and value types are
                // erased, so entries of another type pass this cast and fail later, where they are
                // read.
                val list = secondArg as Map<String, String>
                com.inmobi.media.Pm.a(adInfo, list)
            }
            13 -> {
                val adInfo = firstArg as com.inmobi.media.Pm
                val warnings = secondArg as com.inmobi.ads.InMobiAdRequestStatus
                com.inmobi.media.Pm.a(adInfo, warnings)
            }
            14 -> {
                val adInfo = firstArg as com.inmobi.media.Pm
                val screen = secondArg as com.inmobi.media.sm_2
                com.inmobi.media.Pm.a(adInfo, screen)
            }
            15 -> {
                val adInfo = firstArg as com.inmobi.media.Pm
                val payloadCarrier = secondArg as com.inmobi.media.o2_2
                com.inmobi.media.Pm.a(adInfo, payloadCarrier)
            }
            16 -> {
                val sender = firstArg as android.content.Intent
                val context = secondArg as Context
                com.inmobi.media.Vl.a(sender, context)
            }
            17 -> {
                val nlInfo = firstArg as com.inmobi.media.nl_2
                val intent = secondArg as android.graphics.Bitmap
                com.inmobi.media.Wk.a(nlInfo, intent)
            }
            18 -> {
                val aiInfo = firstArg as android.content.Context
                val intent = secondArg as com.inmobi.media.X1
                com.inmobi.media.X1.a(aiInfo, intent)
            }
            19 -> {
                val insets = firstArg as android.view.WindowInsets
                val minTouchTargetSize = secondArg as android.content.Context
                com.inmobi.media.k6_2.b(insets, minTouchTargetSize)
            }
            20 -> {
                // Opcodes 20 and 21 cast to nullable types, so a null argument reaches k6_2.a
                // unchanged. In the other branches a null argument fails its non-null cast before
                // any call is made. Opcode 19 goes to k6_2.b, with the WindowInsets first.
                val touchTargetSize = firstArg as Int?
                val context = secondArg as android.content.Context?
                com.inmobi.media.k6_2.a(touchTargetSize, context)
            }
            21 -> {
                // As in opcode 20, both values may be null here, and the map's key and value types
                // are not checked at runtime.
                val errPairs = firstArg as Map<String, Any?>?
                val context = secondArg as android.content.Context?
                com.inmobi.media.k6_2.a(errPairs, context)
            }
            22 -> {
                val v2 = firstArg as com.inmobi.media.n1_2
                val inMobiCol = secondArg as com.inmobi.media.Ej
                com.inmobi.media.n1_2.a(v2, inMobiCol)
            }
            23 -> {
                val v2 = firstArg as com.inmobi.media.n1_2
                val eval = secondArg as com.inmobi.media.sm_2
                com.inmobi.media.n1_2.a(v2, eval)
            }
            24 -> {
                val v2 = firstArg as com.inmobi.media.p2_2
                val presenter = secondArg as android.widget.RelativeLayout
                com.inmobi.media.p2_2.a(v2, presenter)
            }
            25 -> {
                val inMobiCol = firstArg as com.inmobi.media.f3_2
                val topic = secondArg as com.inmobi.media.xd_2
                com.inmobi.media.xd_2.a(inMobiCol, topic)
            }
            26 -> {
                val tag = firstArg as String
                val violation = secondArg as androidx.fragment.app.strictmode.Violation
                // The violation is passed as the throwable, so its stack trace is logged with the
                // tag text before the throw.
                android.util.Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $tag", violation)
                // Rethrowing after the log makes PENALTY_DEATH end the process with the violation
                // as the cause.
                throw violation
            }
            28 -> {
                val activity = firstArg as JobRunner
                val job = secondArg as QueuedJob
                // The payload is read from the job here and passed to runJob alongside job.key.
                // runJob gets the two values separately and never receives the QueuedJob itself.
                val e = job.payload
                activity.runJob(job.key, e)
            }
