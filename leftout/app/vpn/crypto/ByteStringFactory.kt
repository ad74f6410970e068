// Lines moved out of src/main/java/app/vpn/crypto/ByteStringFactory.kt: the library roles that no app code
// constructs (okio ByteString and Path helpers: Base64, hex, UTF-8, class-file check; a Glide bitmap
// callback, lifecycle and install listeners, a stack trace trimmer, an empty Rx action), with the
// interfaces the class implemented and their imports. Not compiled.

import android.graphics.Bitmap
import gm.CharArrays
import gm.Charsets
import app.collect.ByteArrays
import nl.Interceptor
import okio.ByteString
import r6.BitmapCallback
import app.telemetry.Runnable
import app.factory.HaloUtils
import w4.Disposable
import x6.Closeable
import xk.Listener
import xn.Path2
import yn.ByteStringConstants
import yn.HexDigits
import zd.Callback

class ByteStringFactory(@JvmField val type: Int) : Runnable,
    Disposable,
    Closeable,
    Interceptor,
    Callback,
    Listener {
        /**
         * Returns false only when the last path segment ends in ".class". A path with no separator
         * is tested whole.
         */
        @JvmStatic
        fun isNotClassFile(w: Path2): Boolean {
            val bytes = w.bytes
            val slashIndex = ByteString.k(bytes, ByteStringConstants.SEPARATOR)
            // The alternate separator is searched only when the primary one is absent.
            val index = if (slashIndex != -1) slashIndex else ByteString.k(w.bytes, ByteStringConstants.ALT_SEPARATOR)
            // Last path segment
            val child = if (index != -1) {
                ByteString.p(bytes, index + 1, 0, 2)
            } else if (w.volumeLetter() != null && bytes.d() == 2) {
                ByteString.e
            } else {
                bytes
            }
            return !CharArrays.endsWith(child.s(), ".class", true)
        }

        // Decodes standard or URL-safe Base64; returns null on malformed input
        @JvmStatic
        fun decodeBase64(s: String): ByteString? {
            // Only trailing padding and whitespace are cut here, so an '=' anywhere else is
            // rejected as an invalid character.
            var limit = s.length
            while (limit > 0) {
                val current = s[limit - 1]
                if (current == '=' || current == '\n' || current == '\r' || current == ' ' || current == '\t') {
                    limit--
                } else {
                    break
                }
            }
            // Upper bound of 6 bits per character, e.g. limit 4 gives 3 bytes. It is computed in
            // Long so a very long input does not overflow. Inner whitespace is counted here, so
            // the array may be trimmed at the end.
            val configChanges = ByteArray((limit * 6L / 8L).toInt())
            var byteCount = 0
            var bitBuffer = 0
            var bitCount = 0
            var pos = 0
            while (pos < limit) {
                val current = s[pos]
                // Maps A-Z to 0-25, a-z to 26-51 and 0-9 to 52-61 ('0' is 48 + 4 = 52).
                val c = when {
                    '\u0041'.code <= current.code && current.code < '\u005b'.code -> current.code - 65
                    '\u0061'.code <= current.code && current.code < '\u007b'.code -> current.code - 71
                    '\u0030'.code <= current.code && current.code < '\u003a'.code -> current.code + 4
                    // '+' and '-' both give 62, and '/' and '_' both give 63, so standard and
                    // URL-safe text decode alike.
                    current.code == 43 || current.code == 45 -> 62
                    current.code == 47 || current.code == 95 -> 63
                    // Whitespace inside the text is skipped without adding bits.
                    current.code == 10 || current.code == 13 || current.code == 32 || current.code == 9 -> {
                        pos++
                        continue
                    }
                    else -> return null
                }
                // Only the low 24 bits are ever read, so bits shifted out of the Int do no harm.
                bitBuffer = bitBuffer shl 6 or c
                bitCount++
                if (bitCount % 4 == 0) {
                    // Every four characters make 24 bits, written as three bytes.
                    configChanges[byteCount++] = (bitBuffer shr 16).toByte()
                    configChanges[byteCount++] = (bitBuffer shr 8).toByte()
                    configChanges[byteCount++] = bitBuffer.toByte()
                }
                pos++
            }
            val remainder = bitCount % 4
            when {
                // One leftover character holds only 6 bits, too few for a byte, so the input is
                // malformed.
                remainder == 1 -> return null
                remainder == 2 -> {
                    // Two leftover characters hold 12 bits, and the top 8 form one byte. For "QQ":
                    // 16 shl 6 or 16 = 1040, and 1040 shl 12 shr 16 = 65.
                    configChanges[byteCount++] = (bitBuffer shl 12 shr 16).toByte()
                }
                remainder == 3 -> {
                    // Three leftover characters hold 18 bits. Shifting by 6 aligns them as if a
                    // fourth were present, giving two bytes.
                    bitBuffer = bitBuffer shl 6
                    configChanges[byteCount++] = (bitBuffer shr 16).toByte()
                    configChanges[byteCount++] = (bitBuffer shr 8).toByte()
                }
            }
            // No copy is made when no whitespace was skipped and the size estimate was exact.
            if (byteCount == configChanges.size) {
                return ByteString(configChanges)
            } else {
                return ByteString(configChanges.copyOf(byteCount))
            }
        }

        @JvmStatic
        fun decodeHex(s: String): ByteString {
            // An odd length throws IllegalArgumentException. Each byte takes two characters, the
            // first supplying the high four bits.
            require(s.length % 2 == 0) {
                "Unexpected hex string: $s"
            }
            val result = ByteArray(s.length / 2)
            var i = 0
            while (i < result.size) {
                val high = HexDigits.decodeHexDigit(s[i * 2]) shl 4
                val byte = (HexDigits.decodeHexDigit(s[i * 2 + 1]) + high).toByte()
                result[i] = byte
                i++
            }
            return ByteString(result)
        }

        @JvmStatic
        fun encodeUtf8(d: String): ByteString {
            val get = d.toByteArray(Charsets.UTF_8)
            val result = ByteString(get)
            result.d = d
            return result
        }

        @JvmStatic
        fun ofBytes(vararg data: Byte): ByteString {
            // Copies the argument array so later writes to a caller-passed array do not reach the
            // result.
            return ByteString(data.copyOf(data.size))
        }

        @JvmStatic
        fun fromArray(bs: ByteArray): ByteString {
            val length = bs.size
            HaloUtils.checkOffsetAndCount(bs.size, 0, length)
            return ByteString(
                ByteArrays.copyOfRange(0, bs, length)
            )
        }

    override fun onBitmapReady(bitmap: Bitmap, callback: BitmapCallback) {}

    override fun onStart() {}

    override fun logCompressedProfile() {}

    override fun logInstallResult(i: Int, o: Any?) {}

    // Keeps the first and last 512 frames of very deep traces
    override fun trimStackTrace(elements: Array<StackTraceElement>): Array<StackTraceElement> {
        // Traces of 1024 frames or fewer come back as the same array.
        if (elements.size <= 1024) {
            return elements
        }
        val result = arrayOfNulls<StackTraceElement>(1024)

        // For 3000 frames this keeps indices 0-511 and 2488-2999.
        System.arraycopy(elements, 0, result, 0, 512)
        System.arraycopy(
            elements,
            elements.size - 512,
            result,
            512,
            512,
        )
        // The two copies fill all 1024 slots, so no null entry remains after the cast.
        @Suppress("UNCHECKED_CAST")
        return result as Array<StackTraceElement>
    }

    override fun run() {}

    override fun toString(): String {
        // Only type 12 has a custom name.
        return if (type == 12) "EmptyAction" else super.toString()
    }
