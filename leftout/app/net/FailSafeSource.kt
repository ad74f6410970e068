/*
 * Wraps a buffered source so that every byte read is also copied into the connection's buffer, and
 * the end of the stream or a failure is reported. Reaching end of stream closes the connection. A
 * read error, or a close that does not drain cleanly, calls release on the onFailure store
 * instead. The shared closed flag makes later reads and closes skip both actions once either has
 * run.
 */
package app.net

import app.media.bundle.IoUtils
import app.offer.state.OfferStateStore
import xn.BufferedSource
import xn.Buffer2
import xn.QueryTask
import xn.Source

import java.io.IOException

class FailSafeSource(
    val source: BufferedSource,
    val onFailure: OfferStateStore,
    val connection: QueryTask
) : Source {
    var closed = false

    override fun read(sink: Buffer2, byteCount: Long): Long {
        val bytesRead = try {
            source.read(sink, byteCount)
        } catch (e: IOException) {
            if (!closed) {
                closed = true
                onFailure.release()
            }
            throw e
        }
        if (bytesRead == -1L) {
            if (!closed) {
                closed = true
                connection.close()
            }
            return -1L
        }

        // 复制数据到连接跟踪器
        sink.copyTo(connection.buffer, sink.size - bytesRead, bytesRead)
        connection.emitCompleteSegments()
        return bytesRead
    }

    override fun timeout() = source.timeout()

    override fun close() {
        if (!closed) {
            var isHealthy = false
            try {
                // Draining goes through this wrapper's own read, so leftover bytes are still
                // mirrored and end of stream still closes the connection.
                isHealthy = IoUtils.drain(this, 100)
            } catch (e: IOException) {
                // A failed drain counts as unhealthy.
            }
            if (!isHealthy) {
                closed = true
                onFailure.release()
            }
        }
        source.close()
    }
}
