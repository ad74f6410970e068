// Lines moved out of src/main/java/app/dispatch5/TextBuilders.kt: the helpers that nothing calls and
// that take InMobi SDK types (putConcatenated, concatChecked*, newBuilderChecked, sendConcatenated*),
// the Firebase Performance metric recorder (recordTimer) and the CacheGuard report
// (reportConcatenated), with their imports. Not compiled.

import app.adapters.CacheGuard
import com.google.firebase.perf.util.Timer
import com.inmobi.media.A2
import com.inmobi.media.Ej
import com.inmobi.media.Z9
import com.inmobi.media.n1_2
import com.inmobi.media.t2_2
import metrics.RequestMetricBuilder
import reporting.MetricReporter

/**
 * Builds strings by appending a value's string form to a leading string, then returns the text,
 * returns the builder, or passes the text with a tag to a logger method or to CacheGuard.report.
 * One function instead copies a timer reading into one metric builder and reports another. The
 * functions share no state and may be called in any order.
 */
fun putConcatenated(
    prefix: String,
    value: n1_2,
    logger: Z9,
    tag: String,
) {
    logger.c(tag, StringBuilder(prefix).append(value).toString())
}

/**
 * Result is right followed by value's string form; for example right "id=" and a value printing as
 * "7" give "id=7".
 */
fun concatChecked(
    prefix: String,
    left: String,
    right: String,
    value: A2,
): String = StringBuilder(right).append(value).toString()

fun concatCheckedEj(
    prefix: String,
    left: String,
    right: String,
    value: Ej,
): String = StringBuilder(right).append(value).toString()

fun concatCheckedT2(
    prefix: String,
    left: String,
    right: String,
    value: t2_2,
): String = StringBuilder(right).append(value).toString()

/**
 * Returns the StringBuilder itself rather than a String, so a caller can keep appending after
 * suffix.
 */
fun newBuilderChecked(
    prefix: String,
    left: String,
    right: String,
    value: Ej,
    suffix: String,
): StringBuilder = StringBuilder(right)
    .append(value)
    .append(suffix)

fun recordTimer(
    timer: Timer,
    first: RequestMetricBuilder,
    second: RequestMetricBuilder,
) {
    // The time is written to first, but second is the builder handed to MetricReporter.
    first.setTime(timer.b())
    MetricReporter.report(second)
}

fun sendConcatenated(
    prefix: String,
    value: n1_2,
    logger: Z9,
    tag: String,
) {
    logger.a(tag, StringBuilder(prefix).append(value).toString())
}

fun sendConcatenatedStr(
    prefix: String,
    value: String,
    logger: Z9,
    tag: String,
) {
    logger.b(tag, StringBuilder(prefix).append(value).toString())
}

fun reportConcatenated(
    prefix: String,
    value: String,
    message: String,
) {
    // message goes first and the built text second in the CacheGuard.report call.
    CacheGuard.report(message, StringBuilder(prefix).append(value).toString())
}
