package com.bumptech.glide

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.adapters.CacheIo
import adapters.ParsableBytes
import analytics.AnalyticsManager
import androidx.recyclerview.widget.c0_2
import androidx.recyclerview.widget.h1_2
import androidx.recyclerview.widget.u0_2
import bits.BitReader
import com.android.billingclient.api.b0_2
import com.google.android.exoplayer2.ParserException
import com.google.gson.Strictness
import com.google.gson.stream.JsonToken
import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.SwanApplication
import app.offer.state.StringPairListener
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferUiModel
import comparators.ItemComparator
import channels.ChannelDefaults
import channels.OverflowChannel
import descriptors.ContextualDescriptor
import descriptors.Descriptor
import errors.ListenerErrors
import futures.FutureState
import futures.ListenerNode
import futures.WaiterNode
import httpurl.ApiUrl
import java.io.IOException
import java.io.StringReader
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.Inflater
import jsonreader.JsonTokenReader
import jsonstreams.GsonStreams
import jsonvalues.JsonValues
import jsonvalues.LiteralJsonValue
import jsonvalues.NullJsonValue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.serialization.internal.j2_2
import mesh.AbstractImageTrack
import mesh.Mesh
import app.network.MaxLongMerger
import pooling.TagHolder
import reflection.ClassRef
import app.remote.MultiRoleHandler
import schema.ForeignKeySequence
import schema.IndexInfo
import sqlite.SqlConnection
import sqlite.SqlStatement
import urlbuilder.UrlBuilder

abstract class c_2 {
    abstract fun y(from: WaiterNode?, to: WaiterNode?)
    abstract fun z(node: WaiterNode?, thread: Thread?)
    abstract fun d(oldValue: FutureState?, first: ListenerNode?, second: ListenerNode?): Boolean
    abstract fun e(value: FutureState?, oldData: Any?, newData: Any?): Boolean
    abstract fun f(value: FutureState?, oldData: WaiterNode?, newData: WaiterNode?): Boolean

    companion object {
        @JvmField
        var a: String = "http://service.example"

        @JvmField
        val b: String = "http://config.example"

        // Keeps, per key, the latest expiry of the scope's entries that end within the next three minutes.
        @JvmStatic
        fun A(now: Long, scope: String?, entries: List<*>?): LinkedHashMap<String, Long> {
            val result = LinkedHashMap<String, Long>()
            if (entries != null) {
                for (entry in entries) {
                    val json = entry as String?
                    if (json != null && json.isNotEmpty() && json.length <= 131072) {
                        try {
                            val reader = JsonTokenReader(StringReader(json))
                            // Strict mode rejects lenient JSON syntax, so such entries fall into
                            // the catch and are skipped.
                            reader.strictness = Strictness.STRICT
                            val root = GsonStreams.parse(reader)
                            // Trailing content after the first value makes the whole entry
                            // skipped.
                            if (reader.peek() != JsonToken.END_DOCUMENT) {
                                continue
                            }
                            // Only roots of this type with at most 32 elements are read. Any other
                            // root contributes nothing.
                            if (root is com.google.gson.f_2 && root.c().b.size <= 32) {
                                val latest = LinkedHashMap<String, Long>()
                                val elements = root.c().b
                                val size = elements.size
                                var index = 0
                                while (index < size) {
                                    val element = elements[index]
                                    index++
                                    val item = (element as com.google.gson.g).d()
                                    val key = item.i("key").g()
                                    val until = item.i("until").f()
                                    // Worked example: with now = 1000000, until = 1180000 is kept
                                    // and 1180001 is dropped. until equal to now is also dropped.
                                    if (scope == item.i("scope").g() && key.isNotEmpty() && key.length <= 2048 && until > now
                                        && until - now <= 180000L
                                    ) {
                                        // Repeated keys within one entry are combined by
                                        // MaxLongMerger, so only one value per key is flushed.
                                        latest.merge(key, until, MaxLongMerger())
                                    }
                                }
                                // Results are flushed only after every element has parsed. An
                                // exception on any element drops all keys of that entry, including
                                // ones already collected.
                                latest.forEach(StringPairListener(result, 1))
                            }
                        } catch (e: RuntimeException) {
                            // Malformed entries are skipped.
                        } catch (e: IOException) {
                            // Malformed entries are skipped.
                        }
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun B(statement: SqlStatement): List<ForeignKeySequence> {
            val idIndex: Int = b0_2.q(statement, "id")
            val seqIndex: Int = b0_2.q(statement, "seq")
            val fromIndex: Int = b0_2.q(statement, "from")
            val toIndex: Int = b0_2.q(statement, "to")
            val rows = buildList {
                while (statement.step()) {
                    add(
                        ForeignKeySequence(
                            statement.getLong(idIndex).toInt(),
                            statement.getLong(seqIndex).toInt(),
                            statement.getString(fromIndex),
                            statement.getString(toIndex)
                        )
                    )
                }
            }
            // Rows come back in ForeignKeySequence's natural order, not in statement order.
            return rows.sorted()
        }

        @JvmStatic
        fun C(connection: SqlConnection, table: String, unique: Boolean): IndexInfo? {
            val statement: SqlStatement = connection.prepare("PRAGMA index_xinfo(`" + table + "`)")

            var failure: Throwable? = null

            try {
                val seqnoIndex: Int = b0_2.q(statement, "seqno")
                val cidIndex: Int = b0_2.q(statement, "cid")
                val nameIndex: Int = b0_2.q(statement, "name")
                val descIndex: Int = b0_2.q(statement, "desc")
                // If the lookup returns -1 for any of the four columns, the result is null. The
                // finally block still runs.
                if (seqnoIndex == -1 || cidIndex == -1 || nameIndex == -1 || descIndex == -1) {
                    return null
                }

                // Both maps are keyed by seqno, so a repeated seqno keeps the last row's name and
                // order.
                val columns = LinkedHashMap<Int, String>()
                val orders = LinkedHashMap<Int, String>()

                while (statement.step()) {
                    // Rows with a negative column id are skipped.
                    if (statement.getLong(cidIndex).toInt() < 0) {
                        continue
                    }

                    val seqno: Int = statement.getLong(seqnoIndex).toInt()
                    val columnName: String = statement.getString(nameIndex)
                    val order: String
                    // Any positive desc value counts as descending. Zero or negative counts as
                    // ascending.
                    if (statement.getLong(descIndex) > 0L) {
                        order = "DESC"
                    } else {
                        order = "ASC"
                    }

                    columns.put(seqno, columnName)
                    orders.put(seqno, order)
                }

                val sortedColumns = columns.entries.sortedWith(ItemComparator(2))
                val columnNames = ArrayList<String>(sortedColumns.size)
                for (entry in sortedColumns) {
                    columnNames.add(entry.value)
                }

                val columnList: List<String> = columnNames.toList()
                val sortedOrders = orders.entries.sortedWith(ItemComparator(3))
                val orderNames = ArrayList<String>(sortedOrders.size)
                for (entry in sortedOrders) {
                    orderNames.add(entry.value)
                }

                val orderList: List<String> = orderNames.toList()
                return IndexInfo(table, unique, columnList, orderList)
            } catch (e: Throwable) {
                // The throwable is recorded before rethrowing so the finally block receives it. On
                // success or the early null return it receives null.
                failure = e
                throw e
            } finally {
                e_2.g(statement, failure)
            }
        }

        @JvmStatic
        fun D(value: String?, other: String?): Boolean {
            // Returns true only when other is non-empty. other is trimmed of chars up to space and
            // compared ignoring case, while value is not trimmed. A null value with a non-empty
            // other throws NullPointerException.
            return v(other) && value!!.equals(other!!.trim { it <= ' ' }, ignoreCase = true)
        }

        @JvmStatic
        fun E(raw: String): String {
            var parsed: ApiUrl? = null
            try {
                val builder = UrlBuilder(1)
                builder.parse(null, raw)
                parsed = builder.build()
            } catch (e: IllegalArgumentException) {
                // Reported below as an invalid URL.
            }
            // A builder failure and a null build result both surface as the same
            // IllegalArgumentException.
            if (parsed == null) {
                throw IllegalArgumentException("Invalid API URL")
            }
            val httpsBuilder: UrlBuilder = parsed.newBuilder()
            // The scheme is replaced with https whatever the input used.
            httpsBuilder.scheme("https")
            return httpsBuilder.build().url
        }

        @JvmStatic
        fun F(pkg: String?, referrer: String?, params: Map<*, *>?): Intent {
            // id and referrer are set first. Same-named keys in params are skipped so they cannot
            // be added twice.
            val builder: Uri.Builder = Uri.Builder().scheme("https").authority("play.google.com").path("store/apps/details")
                .appendQueryParameter("id", pkg).appendQueryParameter("referrer", referrer)
            if (params != null) {
                for (entry in params.entries) {
                    // Keys and values must be Strings, otherwise the casts throw
                    // ClassCastException.
                    val key = entry.key as String
                    if (key != "id" && key != "referrer") {
                        builder.appendQueryParameter(key, entry.value as String?)
                    }
                }
            }
            val intent = Intent("android.intent.action.VIEW", builder.build())
            // Setting the package restricts resolution to that one app. If it is absent, starting
            // the intent fails with ActivityNotFoundException.
            intent.setPackage("com.android.vending")
            return intent
        }

        @JvmStatic
        fun G(storeId: String?, channel: String?, packageName: String?, queries: Map<*, *>?): Intent {
            // The URI comes from H, so the same id and referrer filtering applies to queries.
            val intent = Intent("android.intent.action.VIEW", H(storeId, channel, queries))
            intent.setPackage("com.android.vending")
            intent.putExtra("overlay", true)
            intent.putExtra("callerId", packageName)
            intent.putExtra("hsdp_caller_source", "hpoa")
            return intent
        }

        @JvmStatic
        fun H(storeId: String?, channel: String?, queries: Map<*, *>?): Uri {
            val builder: Uri.Builder = Uri.Builder().scheme("https").authority("play.google.com").path("d")
                .appendQueryParameter("id", storeId).appendQueryParameter("referrer", channel)
            if (queries != null) {
                for (entry in queries.entries) {
                    val key = entry.key as String
                    if (key != "id" && key != "referrer") {
                        builder.appendQueryParameter(key, entry.value as String?)
                    }
                }
            }
            return builder.build()
        }

        // Bit 2 of the mask selects the default overflow strategy.
        @JvmStatic
        fun a(capacity: Int, defaultsMask: Int, overflow: BufferOverflow?): kotlinx.coroutines.channels.a_2 {
            var onBufferOverflow = overflow
            if ((defaultsMask and 2) != 0) {
                onBufferOverflow = BufferOverflow.SUSPEND
            }
            // When -2 is paired with a non-suspending strategy, the result is a one-slot buffer.
            if (capacity == -2) {
                return if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    kotlinx.coroutines.channels.a_2(ChannelDefaults.defaultCapacity)
                } else {
                    OverflowChannel(1, onBufferOverflow)
                }
            } else if (capacity == -1) {
                // -1 is the conflated capacity, as the message says. It is always served by a
                // one-slot buffer that drops the oldest element.
                require(onBufferOverflow == BufferOverflow.SUSPEND) { "CONFLATED capacity cannot be used with non-default onBufferOverflow" }
                return OverflowChannel(1, BufferOverflow.DROP_OLDEST)
            } else {
                if (capacity == 0) {
                    // Zero capacity with a drop strategy still gets a one-slot buffer.
                    return if (onBufferOverflow == BufferOverflow.SUSPEND) kotlinx.coroutines.channels.a_2(0) else OverflowChannel(1, onBufferOverflow)
                } else {
                    // Int.MAX_VALUE ignores the overflow strategy.
                    return if (capacity == Int.MAX_VALUE) {
                        kotlinx.coroutines.channels.a_2(Int.MAX_VALUE)
                    } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
                        kotlinx.coroutines.channels.a_2(capacity)
                    } else {
                        OverflowChannel(capacity, onBufferOverflow)
                    }
                }
            }
        }

        @JvmStatic
        fun b(value: String?): String {
            if (value == null) {
                return ""
            } else {
                val trimmed: String = value.trim { it <= ' ' }
                if (trimmed.length <= 80) {
                    return trimmed
                }

                return trimmed.substring(0, 80)
            }
        }

        // Walks the view hierarchy until a view whose holder has registered listeners is found.
        @JvmStatic
        fun c(view: View) {
            val iterator = androidx.core.view.a_2.a(view).iterator()
            var listeners: ArrayList<*>
            var lastIndex: Int
            do {
                if (!iterator.hasNext()) {
                    return
                }
                val child = iterator.next() as View
                // A holder is attached to every view visited, even one that ends up with no
                // listeners.
                var holder = child.getTag(R.id.pooling_container_listener_holder_tag) as TagHolder?
                if (holder == null) {
                    holder = TagHolder()
                    child.setTag(R.id.pooling_container_listener_holder_tag, holder)
                }
                listeners = holder.listeners
                lastIndex = listeners.lastIndex
            } while (-1 >= lastIndex)
            // Reached only for the first visited view with at least one listener. The method
            // returns normally when none has any.
            throw ListenerErrors.create(listeners, lastIndex)
        }

        @JvmStatic
        @Throws(ParserException::class)
        fun g(message: String?, condition: Boolean) {
            if (!condition) {
                throw ParserException.a(message, null as Throwable?)
            }
        }

        @JvmStatic
        fun h(value: Long, name: String?) {
            if (value < 0L) {
                throw IllegalArgumentException("$name ($value) must be >= 0")
            }
        }

        @JvmStatic
        fun i(value: Long): Char {
            // Narrowing keeps the low 16 bits, so 65536 becomes char 0 and the comparison passed
            // on is false. Negative values also fail.
            val result: Char = value.toInt().toChar()
            b0_2.e(value, "Out of range: %s", result.code.toLong() == value)
            return result
        }

        @JvmStatic
        fun j(
            state: h1_2,
            orientationHelper: c0_2,
            startChild: View?,
            endChild: View?,
            layoutManager: u0_2,
            smoothScrollbarEnabled: Boolean,
        ): Int {
            // The result is zero when nothing is laid out, the item count is zero, or either child
            // is null.
            if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    // Without smooth scrolling, the extent is the inclusive count of positions,
                    // e.g. positions 3 and 7 give 5.
                    return abs(u0_2.I(startChild) - u0_2.I(endChild)) + 1
                } else {
                    val distance: Int = orientationHelper.b(endChild) - orientationHelper.e(startChild)
                    return min(orientationHelper.l(), distance)
                }
            } else {
                return 0
            }
        }

        @JvmStatic
        fun k(
            state: h1_2,
            orientationHelper: c0_2,
            startChild: View?,
            endChild: View?,
            layoutManager: u0_2,
            smoothScrollbarEnabled: Boolean,
            reverseLayout: Boolean,
        ): Int {
            if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
                val minPosition: Int = min(u0_2.I(startChild), u0_2.I(endChild))
                val maxPosition: Int = max(u0_2.I(startChild), u0_2.I(endChild))
                val itemsBefore: Int
                if (reverseLayout) {
                    // In reverse layout, items before are counted from the end, e.g. item count 20
                    // with max position 14 gives 5.
                    itemsBefore = max(0, state.b() - maxPosition - 1)
                } else {
                    itemsBefore = max(0, minPosition)
                }

                if (!smoothScrollbarEnabled) {
                    return itemsBefore
                } else {
                    val laidOutArea: Float = abs(orientationHelper.b(endChild) - orientationHelper.e(startChild)).toFloat()
                    // The item count is scaled by the average laid-out size per item, then the
                    // start child's offset is added. E.g. 5 items before with a 300 span over 3
                    // items gives 500 plus the offset.
                    return Math.round(itemsBefore.toFloat() * (laidOutArea / (abs(u0_2.I(startChild) - u0_2.I(endChild)) + 1).toFloat()) + (orientationHelper.k() - orientationHelper.e(startChild)).toFloat())
                }
            } else {
                return 0
            }
        }

        @JvmStatic
        fun l(state: h1_2, orientationHelper: c0_2, startChild: View?, endChild: View?, layoutManager: u0_2, smoothScrollbarEnabled: Boolean): Int {
            if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    return state.b()
                } else {
                    val laidOutArea: Float = (orientationHelper.b(endChild) - orientationHelper.e(startChild)).toFloat()
                    val itemCount: Int = state.b()
                    // The estimate is average item size times item count, truncated toward zero,
                    // e.g. a 300 span over 3 items with 50 items gives 5000.
                    return (laidOutArea / (abs(u0_2.I(startChild) - u0_2.I(endChild)) + 1) * itemCount).toInt()
                }
            } else {
                return 0
            }
        }

        @JvmStatic
        fun m(params: Bundle, eventName: String?) {
            // Nothing is logged before the application context exists. Logger exceptions are
            // swallowed, so the caller never sees them.
            val context = SwanApplication.appContext
            if (context != null) {
                try {
                    AnalyticsManager.getInstance().logEvent(params, eventName)
                } catch (e: Throwable) {
                    // Analytics failures are ignored.
                }
            }
        }

        @JvmStatic
        fun n(eventName: String?, model: HomeOfferUiModel, reason: String?) {
            val params = Bundle()
            // Each string goes through b, so nulls become empty and values are capped at 80 chars.
            params.putString("user_type", b(model.offerId))
            params.putString("offer_tag", b(model.termsUrl))
            params.putString("stage", "")
            params.putString("reason", b(reason))
            params.putString("subscription_kind", b(model.ctaLabel))
            params.putString("episode_key", b(model.sku))
            params.putString("promotion_id", b(model.actionUrl))
            params.putString("storefront", "google_play")
            params.putString("play_product_id", b(model.legalText))
            params.putString("play_base_plan_id", b(model.badge))
            params.putString("play_offer_id", b(model.footer))
            val showIndex: Int = model.retryLimit
            val metricRole: String
            // retryLimit values of 1 or less report conversion; anything higher reports recovery.
            if (showIndex <= 1) {
                metricRole = "conversion"
            } else {
                metricRole = "recovery"
            }

            params.putString("metric_role", metricRole)
            params.putString("display_type", b(model.headline))
            params.putLong("show_index", showIndex.toLong())
            params.putLong("debug_mock", 0L)
            m(params, eventName)
        }

        @JvmStatic
        fun o(): String {
            SwanApplication.getInstance()
            return a
        }

        @JvmStatic
        fun p(descriptor: Descriptor): ClassRef? {
            if (descriptor is ContextualDescriptor) {
                return descriptor.serializableClass
            }
            if (descriptor is j2_2) {
                // This recurses through wrapped descriptors until a contextual one is found. It
                // returns null if the chain ends at any other kind.
                return p(descriptor.`getOriginal$kotlinx_serialization_core`())
            }
            return null
        }

        @JvmStatic
        fun q(requestHost: String?): String? {
            var fallback = "http://203.0.113.10"
            // When requestHost matches the built-in fallback, the value from o() is offered
            // instead.
            if ("http://203.0.113.10".equals(requestHost, ignoreCase = true)) {
                fallback = o()
            }

            // A host is never returned as its own fallback; a match gives null.
            return if (fallback.equals(requestHost, ignoreCase = true)) null else fallback
        }

        @JvmStatic
        fun r(name: String?): Boolean {
            // Returns false for the eight listed connection-level names, compared ignoring case,
            // and true otherwise, including for null.
            return !"Connection".equals(name, true) && !"Keep-Alive".equals(name, true) && !"Proxy-Authenticate".equals(name, true) && !"Proxy-Authorization".equals(name, true) && !"TE".equals(name, true) && !"Trailers".equals(name, true) && !"Transfer-Encoding".equals(name, true) && !"Upgrade".equals(name, true)
        }

        // Replaces each "%s" with the next argument; surplus arguments are appended in brackets.
        @JvmStatic
        fun s(template: String?, vararg args: Any?): String {
            val text: String = template.toString()
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            for (index in values.indices) {
                val arg = values[index]
                if (arg == null) {
                    values[index] = "null"
                } else {
                    try {
                        values[index] = arg.toString()
                    } catch (e: Exception) {
                        val description: String = arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                        Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for " + description, e)
                        values[index] = com.google.android.gms.ads.internal.client.a_2.j("<", description, " threw ")
                            .append(e.javaClass.name).append(">").toString()
                    }
                }
            }

            // The capacity estimate allows 16 chars per argument.
            val builder = StringBuilder(values.size * 16 + text.length)
            var argIndex = 0
            var start = 0
            while (argIndex < values.size) {
                val placeholder: Int = text.indexOf("%s", start)
                if (placeholder == -1) {
                    break
                }

                builder.append(text, start, placeholder)
                builder.append(values[argIndex])
                start = placeholder + 2
                argIndex++
            }

            // Worked example: template "a%sb" with args 1 and 2 gives "a1b [2]". Unused "%s"
            // placeholders stay literal.
            builder.append(text, start, text.length)
            if (argIndex < values.size) {
                builder.append(" [")
                builder.append(values[argIndex])
                for (rest in argIndex + 1 until values.size) {
                    builder.append(", ")
                    builder.append(values[rest])
                }

                builder.append(']')
            }

            return builder.toString()
        }

        // Parses mesh boxes from a raw ('raw ') or deflate-compressed ('dfl8') projection payload.
        @JvmStatic
        fun t(input: ParsableBytes): ArrayList<Mesh>? {
            var source: ParsableBytes = input
            // A nonzero first byte yields null without reading further.
            if (input.readUnsignedByte() == 0) {
                input.skipBytes(7)
                val encoding: Int = input.readInt()
                if (encoding == 1684433976) {
                    source = ParsableBytes()
                    // The nowrap inflater takes raw deflate data with no zlib header. end() in
                    // finally frees its native memory even when inflation throws.
                    val inflater = Inflater(true)
                    val inflated: Boolean = try {
                        CacheIo.lastEvictableEntry(input, source, inflater)
                    } finally {
                        inflater.end()
                    }
                    if (!inflated) {
                        return null
                    }
                } else if (encoding != 1918990112) {
                    return null
                }

                val meshes = ArrayList<Mesh>()
                var position: Int = source.position
                val limit: Int = source.limit
                while (position < limit) {
                    // Each box starts with its length, counted from the box's own start. A length
                    // that is zero, negative or runs past limit aborts the whole parse with null.
                    val end: Int = source.readInt() + position
                    if (end <= position || end > limit) {
                        return null
                    }
                    // Boxes of any other type are passed over by the jump to end below.
                    if (source.readInt() == 1835365224) {
                        val coordinateCount: Int = source.readInt()
                        val mesh: Mesh? = run parse@{
                            // These caps bound the allocation sizes read from the stream.
                            // Exceeding any of them turns the whole result into null, not only
                            // this mesh.
                            if (coordinateCount > 10000) {
                                return@parse null
                            }
                            val coordinates = FloatArray(coordinateCount)
                            for (index in 0 until coordinateCount) {
                                coordinates[index] = java.lang.Float.intBitsToFloat(source.readInt())
                            }
                            val vertexCount: Int = source.readInt()
                            if (vertexCount > 32000) {
                                return@parse null
                            }
                            val log2: Double = Math.log(2.0)
                            // The width fits a zigzag delta over the coordinate range, e.g. 100
                            // coordinates give ceil(log2 200) = 8 bits.
                            val coordinateBits: Int = Math.ceil(Math.log(coordinateCount * 2.0) / log2).toInt()
                            val data = source.data
                            // The bit reader shares the byte array and starts at the byte reader's
                            // current position, converted to bits.
                            val bits = BitReader(data, data.size, 4, 0)
                            bits.setPosition(source.position * 8)
                            // Each vertex holds five floats: three position components and two
                            // texture components, as copied out below.
                            val vertices = FloatArray(vertexCount * 5)
                            val previousIndices = IntArray(5)
                            var vertexOffset = 0
                            for (vertex in 0 until vertexCount) {
                                for (component in 0 until 5) {
                                    // Indices are zigzag-encoded deltas from the previous vertex.
                                    val encoded: Int = bits.readBits(coordinateBits)
                                    // Zigzag decoding maps encoded 3 to -2 and 4 to +2. Each of
                                    // the five components tracks its own previous index.
                                    val coordinateIndex: Int = ((encoded shr 1) xor -(encoded and 1)) + previousIndices[component]
                                    if (coordinateIndex >= coordinateCount || coordinateIndex < 0) {
                                        return@parse null
                                    }
                                    vertices[vertexOffset] = coordinates[coordinateIndex]
                                    previousIndices[component] = coordinateIndex
                                    vertexOffset++
                                }
                            }
                            // This rounds up to the next byte boundary, e.g. bit 13 becomes 16,
                            // before the 32-bit sub-mesh count.
                            bits.setPosition((bits.getPosition() + 7) and 7.inv())
                            val subMeshCount: Int = bits.readBits(32)
                            val subMeshes = arrayOfNulls<AbstractImageTrack>(subMeshCount)
                            for (subMeshIndex in 0 until subMeshCount) {
                                val textureId: Int = bits.readBits(8)
                                val drawMode: Int = bits.readBits(8)
                                val subMeshVertexCount: Int = bits.readBits(32)
                                if (subMeshVertexCount > 128000) {
                                    return@parse null
                                }
                                // The index width is derived from vertexCount in the same way
                                // coordinateBits is derived from coordinateCount.
                                val vertexBits: Int = Math.ceil(Math.log(vertexCount * 2.0) / log2).toInt()
                                val positions = FloatArray(subMeshVertexCount * 3)
                                val textureCoordinates = FloatArray(subMeshVertexCount * 2)
                                var vertexIndex = 0
                                for (index in 0 until subMeshVertexCount) {
                                    val encodedIndex: Int = bits.readBits(vertexBits)
                                    // The delta is relative to the previous index in this
                                    // sub-mesh, starting from 0.
                                    vertexIndex = ((encodedIndex shr 1) xor -(encodedIndex and 1)) + vertexIndex
                                    if (vertexIndex < 0 || vertexIndex >= vertexCount) {
                                        return@parse null
                                    }
                                    val positionOffset: Int = index * 3
                                    val vertexStart: Int = vertexIndex * 5
                                    positions[positionOffset] = vertices[vertexStart]
                                    positions[positionOffset + 1] = vertices[vertexStart + 1]
                                    positions[positionOffset + 2] = vertices[vertexStart + 2]
                                    val textureOffset: Int = index * 2
                                    textureCoordinates[textureOffset] = vertices[vertexStart + 3]
                                    textureCoordinates[textureOffset + 1] = vertices[vertexStart + 4]
                                }
                                subMeshes[subMeshIndex] = AbstractImageTrack(positions, textureId, textureCoordinates, drawMode, 0)
                            }
                            Mesh(subMeshes)
                        }

                        if (mesh == null) {
                            return null
                        }

                        meshes.add(mesh)
                    }

                    // The next box always starts at end, whatever was read. Bits consumed by the
                    // bit reader do not move source, and unread trailing bytes in a box are
                    // ignored.
                    source.setPosition(end)
                    position = end
                }

                // A payload with no mesh boxes returns an empty list, not null.
                return meshes
            }
            return null
        }

        @JvmStatic
        fun u(mode: Int): PorterDuff.Mode? {
            // Only the six listed codes map to a mode; any other gives null.
            return when (mode) {
                3 -> PorterDuff.Mode.SRC_OVER
                5 -> PorterDuff.Mode.SRC_IN
                9 -> PorterDuff.Mode.SRC_ATOP
                14 -> PorterDuff.Mode.MULTIPLY
                15 -> PorterDuff.Mode.SCREEN
                16 -> PorterDuff.Mode.ADD
                else -> null
            }
        }

        @JvmStatic
        fun v(value: String?): Boolean {
            return value != null && !value.isEmpty()
        }

        @JvmStatic
        fun w(handler: MultiRoleHandler, key: String, value: Boolean?) {
            // A null Boolean is stored as an explicit JSON null rather than omitted.
            handler.putElement(key, if (value == null) NullJsonValue.INSTANCE else LiteralJsonValue(value, false, null))
        }

        @JvmStatic
        fun x(handler: MultiRoleHandler, key: String, value: String?) {
            handler.putElement(key, JsonValues.primitive(value))
        }
    }
}
