/*
 * Holds one decoder input sample: a data ByteBuffer that grows on demand, optional supplemental
 * data, crypto info, a format and a time. Writers call ensureSpaceForWrite before putting bytes
 * and flipBuffers before the data is read, and reset lets the buffer be reused. The replacement
 * mode, fixed at construction, decides whether growth allocates heap memory (1), direct memory (2)
 * or throws. Loading the class registers the decoder module.
 */
package app.decoder;

import androidx.media3.decoder.DecoderInputBuffer$InsufficientCapacityException;

import app.registry.ModuleRegistry;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.dispatch5.TextBuilders;

public class InputBuffer extends BaseBuffer {
    /**
     * 1 selects heap allocation and 2 selects direct allocation. Any other value makes
     * allocateBuffer throw, so with such a mode data can never be created or enlarged.
     */
    public final int bufferReplacementMode;
    public final EncryptionInfo cryptoInfo;
    public ByteBuffer data;
    public boolean hasSupplementalData;
    public androidx.media3.common.b_2 format;
    public ByteBuffer supplementalData;
    public long timeUs;

    public InputBuffer(final int bufferReplacementMode) {
        super(3);
        this.cryptoInfo = new EncryptionInfo(1);
        this.bufferReplacementMode = bufferReplacementMode;
    }

    /**
     * Clearing keeps the existing buffers and their capacity for reuse. timeUs, format and
     * cryptoInfo keep their old values.
     */
    public void reset() {
        this.flags = 0;
        final ByteBuffer data = this.data;
        if (data != null) {
            ((Buffer) data).clear();
        }
        final ByteBuffer supplementalData = this.supplementalData;
        if (supplementalData != null) {
            ((Buffer) supplementalData).clear();
        }
        this.hasSupplementalData = false;
    }

    public final ByteBuffer allocateBuffer(final int i) {
        final int bufferReplacementMode = this.bufferReplacementMode;
        if (bufferReplacementMode == 1) {
            return ByteBuffer.allocate(i);
        }
        if (bufferReplacementMode != 2) {
            final ByteBuffer data = this.data;
            // The message reports the current capacity, or 0 when there is no buffer yet, against
            // the requested size.
            throw new DecoderInputBuffer$InsufficientCapacityException(TextBuilders.concatWithInts(data == null ? 0 : data.capacity(), "Buffer too small (", i, " < ", ")"));
        }
        return ByteBuffer.allocateDirect(i);
    }

    public final void ensureSpaceForWrite(final int i) {
        final ByteBuffer data = this.data;
        if (data == null) {
            this.data = this.allocateBuffer(i);
            return;
        }
        final int capacity = data.capacity();
        final int position = data.position();
        // The required capacity counts bytes already written. With position 100 and i 50, a
        // capacity of 120 forces a new 150-byte buffer, while a capacity of 160 is enough.
        final int n = i + position;
        if (capacity >= n) {
            return;
        }
        final ByteBuffer buffer = this.allocateBuffer(n);
        // The new buffer keeps the old byte order. Flipping and then copying moves only the
        // written bytes, so the new buffer's position ends after them and writing continues where
        // it stopped.
        buffer.order(data.order());
        if (position > 0) {
            ((Buffer) data).flip();
            buffer.put(data);
        }
        this.data = buffer;
    }

    /**
     * Switches both buffers from writing to reading: each limit becomes the written length and
     * each position returns to zero.
     */
    public final void flipBuffers() {
        final ByteBuffer data = this.data;
        if (data != null) {
            ((Buffer) data).flip();
        }
        final ByteBuffer supplementalData = this.supplementalData;
        if (supplementalData != null) {
            ((Buffer) supplementalData).flip();
        }
    }

    static {
        ModuleRegistry.register("media3.decoder");
    }
}
