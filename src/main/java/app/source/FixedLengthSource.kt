package app.source

import buffer.Buffer2
import probe.ProbeResult
import probe.ProbeSession

/**
 * Response body source that reads until the underlying stream is exhausted.
 * Closing it before that point completes the body as truncated.
 */
class FixedLengthSource(codec: StreamCodec, session: ProbeSession) : BodySource(codec, session) {
  @JvmField
  var exhausted: Boolean = false

  /**
   * Only an early close reports TRUNCATED; after exhaustion, closing records nothing further.
   */
  override fun close() {
    if (closed) return

    if (!exhausted) {
      complete(StreamCodec.TRUNCATED)
    }
    closed = true
  }

  override fun read(sink: Buffer2, byteCount: Long): Long {
    require(byteCount >= 0L) { "byteCount < 0: $byteCount" }
    check(!closed) { "closed" }

    // After -1 has been seen once, later reads return -1 again without reaching the stream or
    // completing a second time.
    if (exhausted) {
      return -1L
    }

    val read = super.read(sink, byteCount)
    if (read == -1L) {
      exhausted = true
      complete(ProbeResult.COMPLETE)
      return -1L
    }
    return read
  }
}
