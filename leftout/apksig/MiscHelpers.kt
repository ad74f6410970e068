// Lines moved out of src/main/java/apksig/MiscHelpers.kt: the helpers that nothing calls and that
// need library internals (the CacheIo/CacheGuard/AssertUtil checks and logs, the Chartboost logger
// tb_2, and the ad-quality SDK's encoded-string helpers decryptString/appendDecrypted), with their
// imports. Not compiled.

import app.adapters.CacheGuard
import app.adapters.CacheIo
import com.chartboost.sdk.impl.tb_2
import com.ironsource.adqualitysdk.sdk.StringFog
import com.ironsource.adqualitysdk.sdk.i.u3d9
import util.AssertUtil

fun checkInts(a: Int, b: Int, c: Int, d: Int, e: Int) {
    CacheIo.check(a)
    CacheIo.check(b)
    CacheIo.check(c)
    CacheIo.check(d)
    CacheIo.check(e)
}

fun appendAndLog(logMessage: StringBuilder, url: String, throwable: Throwable?, stackTraceLength: Int, attributes: Any?) {
    logMessage.append(url)
    tb_2.a(logMessage.toString(), throwable, stackTraceLength, attributes)
}

fun logWithIndex(index: Int, prefix: String, message: String) {
    CacheGuard.log(message, StringBuilder(prefix).append(index).toString())
}

fun decryptString(prefix: String, ciphertext: String, key: String): String {
    return u3d9.ﾒ(prefix, ciphertext, StringBuilder(), key)
}

fun logIndexedMessage(index: Int, prefix: String, message: String) {
    AssertUtil.report(message, StringBuilder(prefix).append(index).toString())
}

fun appendDecrypted(suffix: String, prefix: String, logMessage: StringBuilder, encryptedMessage: String) {
    logMessage.append(suffix)
    logMessage.append(StringFog.decrypt(prefix, encryptedMessage))
}

fun logErrorWithTag(errorCode: String, details: String, throwable: Throwable?, count: Int, attributes: Any?) {
    tb_2.a(StringBuilder(errorCode).append(details).toString(), throwable, count, attributes)
}
