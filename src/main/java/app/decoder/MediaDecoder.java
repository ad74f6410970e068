/*
 * Contract for a decoder that hands out input and output buffers and can be configured, flushed
 * and released.
 */
package app.decoder;

import app.media.StreamFormat;

public interface MediaDecoder {
    Object dequeueInputBuffer();

    Object dequeueOutputBuffer();

    void setOutputFormat(StreamFormat format);

    void setStartTimeUs(long timeUs);

    void flush();

    void release();
}
