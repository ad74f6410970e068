/*
 * Small string helpers that append values to a StringBuilder or build a new string, plus a debug
 * logger and a resource closer. Helpers without a return value change the builder they are given.
 * Those that return String give the builder's whole content, not only what they appended. Those
 * that return StringBuilder start a new builder the caller can keep extending. JvmName makes Java
 * callers see these top-level functions as static methods of TextBuilders.
 */
@file:JvmName("TextBuilders")

package app.dispatch5

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.util.Log
import sqlite.SqlStatement
import java.lang.reflect.Type
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

fun appendWithLong(
    builder: StringBuilder,
    prefix: String,
    value: Long,
    suffix: String,
) {
    builder.append(prefix)
    builder.append(value)
    builder.append(suffix)
}

fun appendFourStrings(
    builder: StringBuilder,
    first: String,
    second: String,
    third: String,
    fourth: String,
) {
    builder.append(first)
    builder.append(second)
    builder.append(third)
    builder.append(fourth)
}

/**
 * The Long's hash is added to current, and the sum is multiplied, wrapping silently on Int
 * overflow. For current 1, value 5 and multiplier 31 the result is (5 + 1) * 31 = 186, because a
 * small non-negative Long hashes to itself.
 */
fun hashMix(
    current: Int,
    value: Long,
    multiplier: Int,
): Int = ((value.hashCode() + current) * multiplier)

/**
 * The output order differs from the parameter order: prefix, left, separator, right, suffix. So
 * concatWithInts(3, "[", 7, ", ", "]") returns "[3, 7]".
 */
fun concatWithInts(
    left: Int,
    prefix: String,
    right: Int,
    separator: String,
    suffix: String,
): String = StringBuilder(prefix)
    .append(left)
    .append(separator)
    .append(right)
    .append(suffix)
    .toString()

fun concat2(
    first: String,
    second: String,
): String = first + second

fun concat3(
    first: String,
    second: String,
    third: String,
): String = first + second + third

/**
 * Returns everything in builder, so text that was already there comes before prefix.
 */
fun appendThreeToString(
    prefix: String,
    first: String,
    builder: StringBuilder,
    second: String,
): String {
    builder.append(prefix)
    builder.append(first)
    builder.append(second)
    return builder.toString()
}

fun concatType(
    prefix: String,
    value: Type,
): String = StringBuilder(prefix).append(value).toString()

fun appendIntsToString(
    builder: StringBuilder,
    first: Int,
    prefix: String,
    second: Int,
    separator: String,
): String {
    builder.append(prefix)
    builder.append(first)
    builder.append(separator)
    builder.append(second)
    return builder.toString()
}

/**
 * The parameters are in reverse of the output order: first comes before second in the result.
 */
fun concatBuilder(
    second: StringBuilder,
    first: String,
): String = StringBuilder(first).append(second).toString()

fun appendIntToString(
    builder: StringBuilder,
    prefix: String,
    value: Int,
    suffix: String,
): String {
    builder.append(prefix)
    builder.append(value)
    builder.append(suffix)
    return builder.toString()
}

fun appendFourToString(
    builder: StringBuilder,
    first: String,
    second: String,
    third: String,
    fourth: String,
): String {
    builder.append(first)
    builder.append(second)
    builder.append(third)
    builder.append(fourth)
    return builder.toString()
}

/**
 * Same layout as concatWithInts, but it returns the builder instead of a String.
 */
fun newBuilderWithInts(
    left: Int,
    prefix: String,
    right: Int,
    separator: String,
    suffix: String,
): StringBuilder = StringBuilder(prefix)
    .append(left)
    .append(separator)
    .append(right)
    .append(suffix)

fun newBuilderWithLong(
    value: Long,
    prefix: String,
    suffix: String,
): StringBuilder = StringBuilder(prefix)
    .append(value)
    .append(suffix)

fun newBuilderFrom(value: String): StringBuilder = StringBuilder().append(value)

/**
 * The message comes before the number, so logDebugInt(4, "count=", tag) logs count=4 under tag.
 */
fun logDebugInt(
    value: Int,
    message: String,
    tag: String,
) {
    Log.d(tag, StringBuilder(message).append(value).toString())
}

/**
 * Releases a resource according to its runtime type; unsupported types are rejected.
 */
@Throws(Exception::class)
fun closeResource(closeable: SqlStatement?) {
    // Branches are checked in order, so a resource that is AutoCloseable takes the first branch
    // even if it also matches a later type. Null and any unlisted type throw
    // IllegalArgumentException.
    when (val resource: Any? = closeable) {
        is AutoCloseable -> resource.close()
        is ExecutorService -> {
            // The shared common pool and an executor that has already terminated are left alone.
            if (resource == ForkJoinPool.commonPool() || resource.isTerminated) {
                return
            }

            resource.shutdown()
            var terminated = false
            var interrupted = false
            // Waits in one-day slices until the executor terminates. The first interrupt escalates
            // to shutdownNow, and later interrupts are absorbed while waiting continues.
            while (!terminated) {
                try {
                    terminated = resource.awaitTermination(1, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    if (!interrupted) {
                        resource.shutdownNow()
                        interrupted = true
                    }
                }
            }

            // The absorbed interrupt is restored on the calling thread, so code further up the
            // stack can still see it.
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
        is TypedArray -> resource.recycle()
        is MediaMetadataRetriever -> resource.release()
        is MediaDrm -> resource.release()
        else -> throw IllegalArgumentException()
    }
}

fun appendThreeToBuilder(
    prefix: String,
    first: String,
    builder: StringBuilder,
    suffix: String,
) {
    builder.append(prefix)
    builder.append(first)
    builder.append(suffix)
}

/**
 * Unlike appendIntPairToBuilder, this has no prefix: it starts with left and ends with suffix.
 */
fun appendIntsToBuilder(
    builder: StringBuilder,
    left: Int,
    separator: String,
    right: Int,
    suffix: String,
) {
    builder.append(left)
    builder.append(separator)
    builder.append(right)
    builder.append(suffix)
}

/**
 * This has a prefix but no suffix, so builder ends with right.
 */
fun appendIntPairToBuilder(
    builder: StringBuilder,
    prefix: String,
    left: Int,
    separator: String,
    right: Int,
) {
    builder.append(prefix)
    builder.append(left)
    builder.append(separator)
    builder.append(right)
}
