// Lines moved out of src/main/java/com/bumptech/glide/c_2.kt: library roles that no app code
// calls and that need the libraries' hidden internals: the abstract Guava AbstractFuture helper
// (y, z, d, e, f), Room schema readers (B, C), a coroutines channel factory (a), the pooling
// container check (c), an ExoPlayer parser check (g, called by the left-out mp4 TrackIterator),
// RecyclerView scrollbar helpers (j, k, l), a kotlinx.serialization descriptor lookup (p), Guava's
// lenientFormat (s), the ExoPlayer projection mesh decoder (t) and kotlinx.serialization JSON
// builder helpers (w, x), with the imports they used. Not compiled.
// The replaced lines of A (JsonTokenReader, GsonStreams, gson f_2/g, StringPairListener(result, 1)),
// E (UrlBuilder, ApiUrl), i (b0_2.e) and m (AnalyticsManager) now call the public members.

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
import com.fenrivel.haloswan.R
import app.offer.state.StringPairListener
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
import pooling.TagHolder
import reflection.ClassRef
import app.remote.MultiRoleHandler
import schema.ForeignKeySequence
import schema.IndexInfo
import sqlite.SqlConnection
import sqlite.SqlStatement
import urlbuilder.UrlBuilder

    /**
     * y and z are abstract, so how a WaiterNode is linked to another node and how a thread is
     * attached to a node is decided by each subclass.
     */
    abstract fun y(from: WaiterNode?, to: WaiterNode?)
    abstract fun z(node: WaiterNode?, thread: Thread?)
    /**
     * d, e and f each take a FutureState together with an old and a new value and return a
     * Boolean, so the caller can see whether the change was applied; how the change is made, and
     * whether it is atomic, is up to the subclass.
     */
    abstract fun d(oldValue: FutureState?, first: ListenerNode?, second: ListenerNode?): Boolean
    abstract fun e(value: FutureState?, oldData: Any?, newData: Any?): Boolean
    abstract fun f(value: FutureState?, oldData: WaiterNode?, newData: WaiterNode?): Boolean


        /**
         * Reads every row of a prepared statement into ForeignKeySequence objects and returns them
         * in their natural order, so ForeignKeySequence must be Comparable.
         */
        @JvmStatic
        fun B(statement: SqlStatement): List<ForeignKeySequence> {
            // The four column indices are looked up once, before stepping, and then reused for
            // every row. Unlike C, this method does not check any of them for -1.
            val idIndex: Int = b0_2.q(statement, "id")
            val seqIndex: Int = b0_2.q(statement, "seq")
            val fromIndex: Int = b0_2.q(statement, "from")
            val toIndex: Int = b0_2.q(statement, "to")
            val rows = buildList {
                // step() is called until it returns false. A statement with no rows gives an
                // empty, sorted list.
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
            return rows.sorted()
        }

        @JvmStatic
        fun C(connection: SqlConnection, table: String, unique: Boolean): IndexInfo? {
            // The table name is wrapped in backticks but otherwise concatenated as is, so a name
            // that contains a backtick changes the SQL text.
            val statement: SqlStatement = connection.prepare("PRAGMA index_xinfo(`" + table + "`)")

            var failure: Throwable? = null

            try {
                val seqnoIndex: Int = b0_2.q(statement, "seqno")
                val cidIndex: Int = b0_2.q(statement, "cid")
                val nameIndex: Int = b0_2.q(statement, "name")
                val descIndex: Int = b0_2.q(statement, "desc")
                if (seqnoIndex == -1 || cidIndex == -1 || nameIndex == -1 || descIndex == -1) {
                    return null
                }

                // Both maps are keyed by seqno. A repeated seqno replaces the earlier name or
                // order but keeps the entry's original insertion slot.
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
                    // Any desc value greater than zero counts as descending. Zero or a negative
                    // value gives "ASC".
                    if (statement.getLong(descIndex) > 0L) {
                        order = "DESC"
                    } else {
                        order = "ASC"
                    }

                    columns.put(seqno, columnName)
                    orders.put(seqno, order)
                }

                // Column names and orders are sorted separately, with ItemComparator(2) and
                // ItemComparator(3), before their values are copied out. The two resulting lists
                // line up only as far as those comparators order the shared seqno keys the same
                // way.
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
                // The throwable is recorded before it is rethrown, so the finally call receives
                // it. On a normal return, failure is still null.
                failure = e
                throw e
            } finally {
                // This runs on every exit: the early null return, the normal return and the
                // rethrow. It is passed the statement and either the caught throwable or null.
                e_2.g(statement, failure)
            }
        }

        // Bit 2 of the mask selects the default overflow strategy.
        @JvmStatic
        fun a(capacity: Int, defaultsMask: Int, overflow: BufferOverflow?): kotlinx.coroutines.channels.a_2 {
            // The incoming overflow strategy is replaced with SUSPEND whenever mask bit 2 is set.
            // For example, mask 2 with capacity 5 and DROP_OLDEST gives a_2(5), while mask 0 gives
            // OverflowChannel(5, DROP_OLDEST).
            var onBufferOverflow = overflow
            if ((defaultsMask and 2) != 0) {
                onBufferOverflow = BufferOverflow.SUSPEND
            }
            // With capacity -2, SUSPEND uses ChannelDefaults.defaultCapacity. Any other strategy
            // uses a single-slot OverflowChannel with that strategy.
            if (capacity == -2) {
                return if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    kotlinx.coroutines.channels.a_2(ChannelDefaults.defaultCapacity)
                } else {
                    OverflowChannel(1, onBufferOverflow)
                }
            } else if (capacity == -1) {
                // Capacity -1 only accepts SUSPEND, which includes a strategy forced by the mask.
                // It always gives a one-slot OverflowChannel that drops the oldest element.
                require(onBufferOverflow == BufferOverflow.SUSPEND) { "CONFLATED capacity cannot be used with non-default onBufferOverflow" }
                return OverflowChannel(1, BufferOverflow.DROP_OLDEST)
            } else {
                if (capacity == 0) {
                    // Capacity 0 with a non-suspending strategy is raised to a one-slot
                    // OverflowChannel, because a zero-size buffer has nothing to drop.
                    return if (onBufferOverflow == BufferOverflow.SUSPEND) kotlinx.coroutines.channels.a_2(0) else OverflowChannel(1, onBufferOverflow)
                } else {
                    // Int.MAX_VALUE is checked before the strategy, so it gives a_2(Int.MAX_VALUE)
                    // even with DROP_OLDEST or DROP_LATEST.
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
                // A view with no holder tag gets a fresh TagHolder, stored under the same id so
                // that later lookups find it. Visiting a view therefore always leaves a holder on
                // it.
                var holder = child.getTag(R.id.pooling_container_listener_holder_tag) as TagHolder?
                if (holder == null) {
                    holder = TagHolder()
                    child.setTag(R.id.pooling_container_listener_holder_tag, holder)
                }
                listeners = holder.listeners
                lastIndex = listeners.lastIndex
            } while (-1 >= lastIndex)
            // listeners and lastIndex are passed to ListenerErrors.create, and the result is
            // thrown. This only happens for a view whose listener list is non-empty.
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
        fun j(
            state: h1_2,
            orientationHelper: c0_2,
            startChild: View?,
            endChild: View?,
            layoutManager: u0_2,
            smoothScrollbarEnabled: Boolean,
        ): Int {
            if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    return abs(u0_2.I(startChild) - u0_2.I(endChild)) + 1
                } else {
                    val distance: Int = orientationHelper.b(endChild) - orientationHelper.e(startChild)
                    // In smooth mode, the span from e(startChild) to b(endChild) is capped at
                    // orientationHelper.l(). For example, a distance of 900 with l() of 600
                    // returns 600.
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
                // In reverse layout, the items before are counted from the far end. With state.b()
                // of 20 and maxPosition 9, that is 20-9-1 = 10. Otherwise it is minPosition,
                // clamped at 0.
                if (reverseLayout) {
                    itemsBefore = max(0, state.b() - maxPosition - 1)
                } else {
                    itemsBefore = max(0, minPosition)
                }

                if (!smoothScrollbarEnabled) {
                    return itemsBefore
                } else {
                    val laidOutArea: Float = abs(orientationHelper.b(endChild) - orientationHelper.e(startChild)).toFloat()
                    // The smooth offset scales itemsBefore by the average size per laid-out
                    // position, then adds k() minus e(startChild). With itemsBefore 4, an area of
                    // 300 over 3 positions and an offset term of -20, the result is 4*100-20 =
                    // 380, rounded.
                    return Math.round(itemsBefore.toFloat() * (laidOutArea / (abs(u0_2.I(startChild) - u0_2.I(endChild)) + 1).toFloat()) + (orientationHelper.k() - orientationHelper.e(startChild)).toFloat())
                }
            } else {
                return 0
            }
        }

        /**
         * Uses the same guard as j. Without smooth scrolling, the result is simply state.b().
         */
        @JvmStatic
        fun l(state: h1_2, orientationHelper: c0_2, startChild: View?, endChild: View?, layoutManager: u0_2, smoothScrollbarEnabled: Boolean): Int {
            if (layoutManager.v() != 0 && state.b() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    return state.b()
                } else {
                    val laidOutArea: Float = (orientationHelper.b(endChild) - orientationHelper.e(startChild)).toFloat()
                    val itemCount: Int = state.b()
                    // Multiplies the average size per position by state.b(), then truncates toward
                    // zero. An area of 300 over 3 positions with 20 items gives 100*20 = 2000.
                    return (laidOutArea / (abs(u0_2.I(startChild) - u0_2.I(endChild)) + 1) * itemCount).toInt()
                }
            } else {
                return 0
            }
        }

        @JvmStatic
        fun p(descriptor: Descriptor): ClassRef? {
            if (descriptor is ContextualDescriptor) {
                return descriptor.serializableClass
            }
            if (descriptor is j2_2) {
                return p(descriptor.`getOriginal$kotlinx_serialization_core`())
            }
            return null
        }

        // Replaces each "%s" with the next argument; surplus arguments are appended in brackets.
        @JvmStatic
        fun s(template: String?, vararg args: Any?): String {
            // A null template becomes the text "null" through Kotlin's nullable toString, so
            // formatting still proceeds.
            val text: String = template.toString()
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            // Every slot of args is overwritten with its string form before formatting begins. A
            // null argument becomes "null".
            for (index in values.indices) {
                val arg = values[index]
                if (arg == null) {
                    values[index] = "null"
                } else {
                    try {
                        values[index] = arg.toString()
                    } catch (e: Exception) {
                        // If an argument's toString throws, the method logs a warning under the
                        // Strings logger name. The slot then gets text built from the class name
                        // and identity hash plus the exception's class name, so formatting does
                        // not fail.
                        val description: String = arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                        Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for " + description, e)
                        values[index] = com.google.android.gms.ads.internal.client.a_2.j("<", description, " threw ")
                            .append(e.javaClass.name).append(">").toString()
                    }
                }
            }

            // The buffer is pre-sized with 16 characters per argument plus the template length.
            // This is only an estimate; the builder grows if needed.
            val builder = StringBuilder(values.size * 16 + text.length)
            var argIndex = 0
            var start = 0
            // Placeholders are filled left to right until the arguments or the placeholders run
            // out. For example, "a %s b %s" with the single argument 1 gives "a 1 b %s".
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

            builder.append(text, start, text.length)
            // Any arguments left over are appended after the template. For example, "x" with 1 and
            // 2 gives "x [1, 2]".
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
            // Only input whose first unsigned byte is 0 is parsed. Any other first byte returns
            // null without reading further.
            if (input.readUnsignedByte() == 0) {
                // The seven bytes after the leading zero are skipped, so the encoding int is read
                // from the ninth byte onward.
                input.skipBytes(7)
                val encoding: Int = input.readInt()
                if (encoding == 1684433976) {
                    source = ParsableBytes()
                    // Inflater(true) expects raw deflate data with no zlib header. end() runs in
                    // finally so the inflater's native memory is released even if decompression
                    // throws.
                    val inflater = Inflater(true)
                    val inflated: Boolean = try {
                        CacheIo.lastEvictableEntry(input, source, inflater)
                    } finally {
                        inflater.end()
                    }
                    // A false result from CacheIo.lastEvictableEntry means no usable decompressed
                    // data, and the whole parse returns null.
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
                    // Each box starts with a size measured from the box's own start. A size that
                    // does not move forward, or that goes past the limit, rejects the whole
                    // payload.
                    val end: Int = source.readInt() + position
                    if (end <= position || end > limit) {
                        return null
                    }
                    // Only boxes whose type int matches this value are decoded as meshes. Other
                    // boxes are skipped by the setPosition(end) below.
                    if (source.readInt() == 1835365224) {
                        val coordinateCount: Int = source.readInt()
                        val mesh: Mesh? = run parse@{
                            // Counts above 10000 coordinates, or above 32000 vertices further
                            // down, make the mesh null, and that fails the whole result.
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
                            // The field width is the ceiling of log2(count*2), which leaves room
                            // for the zigzag sign bit. For example, 100 coordinates give ceil(log2
                            // 200) = 8 bits.
                            val coordinateBits: Int = Math.ceil(Math.log(coordinateCount * 2.0) / log2).toInt()
                            val data = source.data
                            val bits = BitReader(data, data.size, 4, 0)
                            // Bit reading starts at the byte position reached so far, converted to
                            // bits. Bit reads do not advance source, so setPosition(end) is what
                            // moves past the box.
                            bits.setPosition(source.position * 8)
                            val vertices = FloatArray(vertexCount * 5)
                            val previousIndices = IntArray(5)
                            var vertexOffset = 0
                            for (vertex in 0 until vertexCount) {
                                for (component in 0 until 5) {
                                    // Indices are zigzag-encoded deltas from the previous vertex.
                                    val encoded: Int = bits.readBits(coordinateBits)
                                    // Each of the five components keeps its own previous index.
                                    // Encoded 4 decodes to +2 and encoded 5 to -3, and the sum
                                    // must fall within the coordinate array.
                                    val coordinateIndex: Int = ((encoded shr 1) xor -(encoded and 1)) + previousIndices[component]
                                    if (coordinateIndex >= coordinateCount || coordinateIndex < 0) {
                                        return@parse null
                                    }
                                    vertices[vertexOffset] = coordinates[coordinateIndex]
                                    previousIndices[component] = coordinateIndex
                                    vertexOffset++
                                }
                            }
                            // Rounds the bit position up to the next byte boundary. For example,
                            // bit 13 becomes 16, so the sub-mesh count is read byte-aligned.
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
                                // The field width for vertex indices follows the same log2 rule as
                                // for coordinates, this time based on vertexCount. The running
                                // vertexIndex restarts at 0 for each sub-mesh.
                                val vertexBits: Int = Math.ceil(Math.log(vertexCount * 2.0) / log2).toInt()
                                val positions = FloatArray(subMeshVertexCount * 3)
                                val textureCoordinates = FloatArray(subMeshVertexCount * 2)
                                var vertexIndex = 0
                                for (index in 0 until subMeshVertexCount) {
                                    val encodedIndex: Int = bits.readBits(vertexBits)
                                    vertexIndex = ((encodedIndex shr 1) xor -(encodedIndex and 1)) + vertexIndex
                                    if (vertexIndex < 0 || vertexIndex >= vertexCount) {
                                        return@parse null
                                    }
                                    val positionOffset: Int = index * 3
                                    val vertexStart: Int = vertexIndex * 5
                                    // Components 0 to 2 of each referenced vertex become the
                                    // position, and components 3 and 4 become the texture
                                    // coordinate.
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

                        // A single rejected mesh discards every mesh parsed so far, and the method
                        // returns null.
                        if (mesh == null) {
                            return null
                        }

                        meshes.add(mesh)
                    }

                    // The read position is set to the box end whether the box was decoded or
                    // skipped, so a short decode cannot misalign the next box.
                    source.setPosition(end)
                    position = end
                }

                return meshes
            }
            return null
        }

        @JvmStatic
        fun w(handler: MultiRoleHandler, key: String, value: Boolean?) {
            // A null Boolean is stored as NullJsonValue.INSTANCE. Any other value is wrapped as a
            // LiteralJsonValue with false and null as its other two arguments.
            handler.putElement(key, if (value == null) NullJsonValue.INSTANCE else LiteralJsonValue(value, false, null))
        }

        @JvmStatic
        fun x(handler: MultiRoleHandler, key: String, value: String?) {
            // The string, which may be null, is handed to JsonValues.primitive as is. Null
            // handling is left to that call.
            handler.putElement(key, JsonValues.primitive(value))
        }
