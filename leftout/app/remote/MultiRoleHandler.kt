// Lines moved out of src/main/java/app/remote/MultiRoleHandler.kt: the roles that no app code
// constructs (a Glide image-header stream reader, Firebase-session maps, WorkManager Data values,
// the MainActivity status setter) with the constructors that build them. Not compiled.

import android.content.Context
import android.os.Bundle
import app.base2.ExceptionLogger
import app.callbacks.VpnAnalytics
import app.imaging.ExpiryCheck
import app.json.ProbeSession
import app.json.QueryTask
import app.json.SessionEntry
import app.model.Descriptor
import app.offer.state.StatusCallback
import app.remote2.NetworkHostResolver
import app.remote2.RemoteConfigManager
import app.remote2.RemoteServerListener
import app.teltetor.ResultCallback
import app.ui.handlers.ServerGroupRefreshRunnable
import app.work.InputData
import com.bumptech.glide.c_2
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser.Reader.EndOfFileException
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.ui.MainActivity
import com.fenrivel.haloswan.ui.ServerGroupActivity
import com.fenrivel.haloswan.ui.model.HaloServerRemote
import serialization.OutcomeSupplier
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

    /**
     * Reads two bytes big-endian, with the first as the high byte: bytes 0x12 then 0x34 give
     * 0x1234, which is 4660. If either byte is missing, the EndOfFileException from
     * readUnsignedByte propagates, so no half value is returned.
     */
    @Throws(IOException::class)
    override fun readUnsignedShort(): Int {
        val high = readUnsignedByte().toInt()
        val low = readUnsignedByte().toInt()
        return high shl 8 or low
    }

    /**
     * InputStream.read may return fewer bytes than asked, so the loop keeps filling buffer from
     * the next free slot until byteCount bytes arrive or the stream ends. A short stream gives a
     * short count: asking for 10 bytes from a stream that holds 4 returns 4.
     */
    @Throws(IOException::class)
    override fun readFully(byteCount: Int, buffer: ByteArray): Int {
        var total = 0
        var count = 0
        while (total < byteCount) {
            count = (target as InputStream).read(buffer, total, byteCount - total)
            if (count == -1) {
                break
            }
            total += count
        }
        // Only an end of stream before any byte was read is an error; with byteCount 0 the loop
        // never runs, count stays 0 and 0 is returned.
        if (total != 0 || count != -1) {
            return total
        }
        throw EndOfFileException()
    }

    @Throws(IOException::class)
    override fun readUnsignedByte(): Short {
        val value = (target as InputStream).read()
        if (value != -1) {
            return value.toShort()
        }
        throw EndOfFileException()
    }

    /**
     * Works only on the insertion-ordered map built for kind 7; any other backing map fails the
     * cast with ClassCastException.
     */
    fun snapshot(): QueryTask {
        return QueryTask(target as LinkedHashMap<String, ProbeSession>)
    }

    fun getCached(
        descriptor: Descriptor,
        supplier: OutcomeSupplier
    ): Any? {
        // The lookup has two levels, first by descriptor and then by supplier, and either level
        // being absent gives null. Only the concurrent map built for kind 8 passes this cast.
        val cache = (target as Map<*, *>) as ConcurrentHashMap<Descriptor, Map<OutcomeSupplier, Any?>>
        val byDescriptor = cache[descriptor]
        val result = byDescriptor?.get(supplier)
        return result ?: return null
    }

    fun putElement(
        key: String,
        element: ProbeSession
    ): SessionEntry? {
        // Map.put returns the value stored under key before, or null for a new key, and that
        // earlier value is what the caller gets.
        val map = (target as MutableMap<String, ProbeSession>) as LinkedHashMap<String, ProbeSession>
        return map.put(key, element) as SessionEntry?
    }

    /**
     * Copies each entry into the HashMap backing store. Nulls, boxed scalars, strings and object
     * arrays go in as they are; primitive arrays are first copied into boxed arrays, filling every
     * slot so no null stays; any other type throws. An IntArray of 1 and 2 is stored as an
     * Array<Int?> holding 1 and 2.
     */
    fun putAllConverted(item: HashMap<*, *>) {
        for (entry in item.entries) {
            val key = entry.key as String?
            val value: Any? = entry.value
            if (value == null) {
                (target as HashMap<String?, Any?>)[key] = null
                continue
            }
            // Classes are compared exactly, so a value whose runtime class is not listed, such as
            // a Short, a Char or a List, reaches the exception branch.
            val type: Class<*> = value.javaClass
            if (type == Boolean::class.javaObjectType
                || type == Byte::class.javaObjectType
                || type == Int::class.javaObjectType
                || type == Long::class.javaObjectType
                || type == Float::class.javaObjectType
                || type == Double::class.javaObjectType
                || type == String::class.java
                || type == Array<Boolean>::class.java
                || type == Array<Byte>::class.java
                || type == Array<Int>::class.java
                || type == Array<Long>::class.java
                || type == Array<Float>::class.java
                || type == Array<Double>::class.java
                || type == Array<String>::class.java
            ) {
                (target as HashMap<String?, Any?>)[key] = value
            } else if (type == BooleanArray::class.java) {
                val values = value as BooleanArray

                // Primitive arrays are stored as boxed arrays.
                val tag = InputData.TAG
                val converted = arrayOfNulls<Boolean>(values.size)
                for (i in values.indices) {
                    converted[i] = values[i]
                }
                (target as HashMap<String?, Any?>)[key] = converted
            } else if (type == ByteArray::class.java) {
                val values = value as ByteArray

                val tag = InputData.TAG
                val converted = arrayOfNulls<Byte>(values.size)
                for (i in values.indices) {
                    converted[i] = values[i]
                }
                (target as HashMap<String?, Any?>)[key] = converted
            } else if (type == IntArray::class.java) {
                val values = value as IntArray

                val tag = InputData.TAG
                val converted = arrayOfNulls<Int>(values.size)
                for (i in values.indices) {
                    converted[i] = values[i]
                }
                (target as HashMap<String?, Any?>)[key] = converted
            } else if (type == LongArray::class.java) {
                val values = value as LongArray

                val tag = InputData.TAG
                val converted = arrayOfNulls<Long>(values.size)
                for (i in values.indices) {
                    converted[i] = values[i]
                }
                (target as HashMap<String?, Any?>)[key] = converted
            } else if (type == FloatArray::class.java) {
                val values = value as FloatArray

                val tag = InputData.TAG
                val converted = arrayOfNulls<Float>(values.size)
                for (i in values.indices) {
                    converted[i] = values[i]
                }
                (target as HashMap<String?, Any?>)[key] = converted
            } else if (type == DoubleArray::class.java) {
                val values = value as DoubleArray

                val tag = InputData.TAG
                val converted = arrayOfNulls<Double>(values.size)
                for (i in values.indices) {
                    converted[i] = values[i]
                }
                (target as HashMap<String?, Any?>)[key] = converted
            } else {
                // Throwing ends the loop, and entries copied before the bad one stay in the
                // backing map.
                throw IllegalArgumentException(
                    "Key ${key} has invalid type ${type}"
                )
            }
        }
    }

    /**
     * Writes code straight into the activity's status view, so target must be a MainActivity, and,
     * as with any Android view, the call belongs on the main thread.
     */
    override fun setStatus(code: String) {
        val activity = target as MainActivity
        activity.statusText.text = code
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, even none, without being at the end, so
     * this loops until all n bytes are gone.
     */
    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        val source = target as InputStream
        // A negative count skips nothing and returns 0 without touching the stream.
        if (n < 0L) {
            return 0L
        }

        var remaining = n
        while (remaining > 0L) {
            val skipped = source.skip(remaining)
            when {
                skipped > 0L -> remaining -= skipped
                // When skip made no progress, reading one byte tells the end of the stream apart
                // from a stall, and a byte that is read counts as one skipped.
                source.read() == -1 -> break // no more data
                else -> remaining--  // exactly one byte consumed by read()
            }
        }
        // The result is less than n only when the stream ended. For n 5, skip returns 3, then 0,
        // read returns a byte, then skip returns 1, and 5 is returned.
        return n - remaining
    }

    /**
     * Only uuid is passed on; this constructor stores neither index nor bytes.
     */
    constructor(uuid: UUID, index: Int, bytes: ByteArray) : this(uuid)

    // Picks the backing map for the given kind.
    constructor(kind: Int) : this(
        when (kind) {
            // Kind 7 gives the insertion-ordered map that snapshot and putElement cast to, kind 8
            // gives the concurrent map that getCached reads, and any other kind gives a plain
            // HashMap, which putAllConverted writes into.
            7 -> LinkedHashMap<Any?, Any?>()
            8 -> ConcurrentHashMap<Any, Any>(16)
            else -> HashMap<Any?, Any?>()
        }
    )
