/*
 * Stateless helpers that build pairs, maps and strings, do linear and hash arithmetic on their
 * arguments, and parse regex groups. No function keeps state, so each result depends only on what
 * is passed in, plus a random UUID or the Android color packing where those are used.
 */
@file:JvmName("MiscHelpers")

package apksig

import android.graphics.Color
import android.util.Pair
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.regex.Matcher

fun addPair(list: ArrayList<Pair<String, String>>, first: String, second: String) {
    list.add(Pair(first, second))
}

/**
 * If firstKey equals secondKey, the second put overwrites the first, so the map holds secondValue.
 */
fun putTwoEntries(map: HashMap<String, Int?>, firstKey: String, firstValue: Int?, secondValue: Int, secondKey: String) {
    map[firstKey] = firstValue
    map[secondKey] = secondValue
}

/**
 * The result is (value - inputStart) * multiplier + outputStart, for example (5 - 2) * 3 + 1 = 10.
 */
fun mapRange(value: Float, inputStart: Float, multiplier: Float, outputStart: Float): Float {
    return (value - inputStart) * multiplier + outputStart
}

/**
 * This is the Int form of mapRange, and Int overflow wraps silently rather than throwing.
 */
fun mapRangeInt(value: Int, inputStart: Int, multiplier: Int, outputStart: Int): Int {
    return (value - inputStart) * multiplier + outputStart
}

/**
 * An Int's hashCode is the value itself, so the result is (value + baseHash) * multiplier, for
 * example (3 + 7) * 31 = 310.
 */
fun combineHash(value: Int, baseHash: Int, multiplier: Int): Int {
    return (value.hashCode() + baseHash) * multiplier
}

fun combineHash(baseHash: Int, multiplier: Int, newValue: String): Int {
    return (baseHash + newValue.hashCode()) * multiplier
}

/**
 * A Boolean hashes to 1231 for true and 1237 for false, so true with base 0 and multiplier 31
 * gives 38161.
 */
fun combineHash(baseHash: Int, multiplier: Int, newValue: Boolean): Int {
    return (baseHash + newValue.hashCode()) * multiplier
}

/**
 * The !! throws NullPointerException when the group did not match, and toInt throws
 * NumberFormatException on bad digits; "ff" with radix 16 gives 255.
 */
fun parseGroupInt(matcher: Matcher, group: Int, radix: Int): Int {
    val groupValue = matcher.group(group)!!
    return groupValue.toInt(radix)
}

fun newClassCastException(iterator: MutableIterator<Any?>): ClassCastException {
    iterator.next()!!
    return ClassCastException()
}

/**
 * The index is counted from the end, so i = 1 gives the last element; i = 0 or i > size throws
 * IndexOutOfBoundsException.
 */
fun getFromEnd(list: ArrayList<Any?>, i: Int): Any? {
    return list[(list.size - i)]
}

/**
 * Drops length characters at the start and endOffset at the end, so "abcdef" with 1 and 2 gives
 * "bcd"; the call throws if the two together exceed the string length.
 */
fun substringTrimmed(endOffset: Int, length: Int, string: String): String {
    return string.substring(length, string.length - endOffset)
}

fun appendLong(value: Long, prefix: String): String {
    return StringBuilder(prefix).append(value).toString()
}

fun appendFile(suffix: File, prefix: String): String {
    return StringBuilder(prefix).append(suffix).toString()
}

fun randomUuid(message: String): String {
    return UUID.randomUUID().toString()
}

/**
 * This mutates the caller's builder and returns its whole contents, not only the appended part.
 */
fun appendIntAndText(logMessage: StringBuilder, index: Int, prefix: String): String {
    logMessage.append(prefix)
    logMessage.append(index)
    return logMessage.toString()
}

fun appendLongs(logMessage: StringBuilder, prefix: String, value: Long, suffix: String): String {
    logMessage.append(prefix)
    logMessage.append(value)
    logMessage.append(suffix)
    return logMessage.toString()
}

fun toLowerLocale(sourceLocale: Locale, context: String, logMessage: String, locale: Locale, localeName: String): String {
    val lowercaseMessage = logMessage.lowercase(locale)
    return lowercaseMessage
}

/**
 * The parts are appended in the order initial, middle, suffix, then the number.
 */
fun buildLongString(length: Long, initialString: String, middleString: String, suffixString: String): StringBuilder {
    return StringBuilder(initialString).append(middleString).append(suffixString).append(length)
}

/**
 * The list is appended through its toString form.
 */
fun buildListString(items: String, itemType: String, separator: String, list: List<*>, itemListString: String): StringBuilder {
    return StringBuilder(items).append(itemType).append(separator).append(list).append(itemListString)
}

fun singletonMap(key: String, value: String): HashMap<String, String> {
    val map = HashMap<String, String>()
    map.put(key, value)
    return map
}

/**
 * Unlike singletonMap, this returns a read-only Map.
 */
fun pairMap(key: String, value: String): Map<String, String> {
    return mapOf(key to value)
}

fun putRgbColor(red: Int, green: Int, blue: Int, map: HashMap<String, Int>, colorKey: String) {
    // Color.rgb packs the 0–255 components into one opaque ARGB int.
    map.put(colorKey, Color.rgb(red, green, blue))
}

fun putIntPair(value1: Int, map: HashMap<String, Int>, key1: String, value2: Int, key2: String) {
    map.put(key1, value1)
    map.put(key2, value2)
}
