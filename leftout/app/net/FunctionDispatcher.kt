// Lines moved out of src/main/java/app/net/FunctionDispatcher.kt: the selectors no app code
// constructs: 0 (the journal cache edit of app.base.TypedHolder, an OkHttp DiskLruCache copy), 1
// (a handler callback removal built only by the app/handler library copies), 2-4 (Chartboost) and
// 7-9 and the default branch (InMobi), with their imports. (ReceiptRecord, the Function1 it
// implemented, is written as (Any?) -> Any? in place.) Not compiled.

import app.dispatch4.SwitchRunnable
import app.handler.HandlerHolder
import android.view.View
import com.chartboost.sdk.impl.fl_2
import com.chartboost.sdk.impl.od_2
import com.chartboost.sdk.impl.sg_2
import com.chartboost.sdk.impl.v9_2
import com.chartboost.sdk.impl.w9_2
import com.chartboost.sdk.impl.y6
import com.chartboost.sdk.impl.yl_2
import com.chartboost.sdk.impl.z7_2
import com.chartboost.sdk.internal.Model.CBError
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.media.Ej
import com.inmobi.media.Hd
import com.inmobi.media.Jg
import com.inmobi.media.sm_2
import com.inmobi.media.ub_2
import app.app.UnitResult
import app.base.TypedHolder
import xl.ReceiptRecord

            0 -> {
                val cache = first as CacheStore
                val holder = second as TypedHolder
                // markDirty runs while holding the cache's monitor.
                synchronized(cache) {
                    holder.markDirty()
                }
                UnitResult.INSTANCE
            }
            1 -> {
                val holder = first as HandlerHolder
                val runnable = second as SwitchRunnable
                holder.handler.removeCallbacks(runnable)
                UnitResult.INSTANCE
            }
            2 -> sg_2.a(first as od_2, second as yl_2, arg as View)
            3 -> v9_2.a(first as v9_2, second as String, arg as w9_2)
            4 -> z7_2.a(first as y6, second as CBError, arg as fl_2.a_2)
            7 -> Hd.a(first as Hd, second as InMobiAdRequestStatus, arg as InMobiNative)
            8 -> Hd.a(first as Hd, second as AdMetaInfo, arg as InMobiNative)
            9 -> Hd.a(first as Hd, second as sm_2, arg as InMobiNative)
            else -> ub_2.a(first as ub_2, second as Jg, arg as Ej)
