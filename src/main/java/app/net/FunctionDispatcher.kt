package app.net

import app.core2.TaggedHolder
import app.core2.CacheDao
import app.dispatch4.SwitchRunnable
import app.handler.HandlerHolder

import android.view.View

import com.android.billingclient.api.b0_2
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
import com.fenrivel.haloswan.db.model.CacheBean
import com.fenrivel.haloswan.db.model.ServerRecordBean

import app.app.UnitResult

import app.base.TypedHolder
import sqlite.SqlConnection
import xl.ReceiptRecord

// Dispatches to one of several callbacks chosen by [selector].
class FunctionDispatcher(
    val selector: Int,
    val first: Any?,
    val second: Any?,
) : ReceiptRecord {
    /**
     * Each selector fixes the types of first, second and arg. A mismatch throws ClassCastException
     * here instead of reaching the callback.
     */
    override operator fun invoke(arg: Any?): Any? {
        return when (selector) {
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
            5 -> {
                val holder = first as TaggedHolder
                val beans = second as Array<CacheBean>
                val connection = arg as SqlConnection
                (holder.second as CacheDao).write(connection, beans)
                null
            }
            6 -> {
                val sql = first as String
                val params = second as List<String?>?
                val stmt = (arg as SqlConnection).prepare(sql)
                try {
                    // A null parameter list binds only slot 1, to null.
                    if (params == null) {
                        stmt.bindNull(1)
                    } else {
                        for ((index, value) in params.withIndex()) {
                            // SQL parameter slots start at 1, so list element 0 binds to slot 1.
                            val i = index + 1
                            if (value == null) stmt.bindNull(i) else stmt.bindText(i, value)
                        }
                    }
                    // With no matching rows the result is an empty list, not null.
                    val result: MutableList<ServerRecordBean?> = mutableListOf()
                    // Column indices are looked up once, before stepping.
                    val id0 = b0_2.x(stmt, "id")
                    val serverIp1 = b0_2.x(stmt, "serverIp")
                    val successTime2 = b0_2.x(stmt, "successTime")
                    val failTime3 = b0_2.x(stmt, "failTime")
                    val recentRouteFailures4 = b0_2.x(stmt, "recentRouteFailures")
                    while (stmt.step()) {
                        val _item: ServerRecordBean? = ServerRecordBean()
                        if (stmt.isNull(id0)) {
                            _item!!.recordId = null
                        } else {
                            _item!!.recordId = stmt.getLong(id0)
                        }
                        // The serverIp column fills host, successTime fills pingMillis, failTime
                        // fills recordTime and recentRouteFailures fills protocol.
                        if (stmt.isNull(serverIp1)) {
                            _item.host = null
                        } else {
                            _item.host = stmt.getString(serverIp1)
                        }
                        _item.pingMillis = stmt.getLong(successTime2)
                        _item.recordTime = stmt.getLong(failTime3)
                        if (stmt.isNull(recentRouteFailures4)) {
                            _item.protocol = null
                        } else {
                            _item.protocol = stmt.getString(recentRouteFailures4)
                        }
                        result.add(_item)
                    }
                    result
                } finally {
                    stmt.close()
                }
            }
            7 -> Hd.a(first as Hd, second as InMobiAdRequestStatus, arg as InMobiNative)
            8 -> Hd.a(first as Hd, second as AdMetaInfo, arg as InMobiNative)
            9 -> Hd.a(first as Hd, second as sm_2, arg as InMobiNative)
            else -> ub_2.a(first as ub_2, second as Jg, arg as Ej)
        }
    }
}
