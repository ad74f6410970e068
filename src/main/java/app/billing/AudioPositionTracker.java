/*
 * Keeps a resynchronization point for a stream position. updatePosition casts timestampSource to
 * AudioTimestampBuffer, so it needs a tracker built with the no-argument constructor. When the
 * position changes it resets that buffer, then asks the buffer for a new sync at most every five
 * minutes, or at once when forced. Each accepted sync is issued as a ServerClock. generation rises
 * on every position change and every forced sync, so isValidTimestamp rejects any ServerClock
 * issued before the latest one.
 */
package app.billing;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

import audio.AudioTimestampBuffer;
import timing.ServerClock;

public final class AudioPositionTracker {
    public long generation;
    public final Object timestampSource;
    public Object lastTimestamp;
    public long lastPosition;
    public long streamPosition;

    public AudioPositionTracker() {
        timestampSource = new AudioTimestampBuffer();
        // Long.MIN_VALUE marks "no position yet", so the first updatePosition call takes the reset
        // branch unless nowMs is itself Long.MIN_VALUE.
        streamPosition = Long.MIN_VALUE;
        lastPosition = -1;
    }

    public AudioPositionTracker(AudioTrack audioTrack) {
        timestampSource = audioTrack;
        lastTimestamp = new AudioTimestamp();
    }

    public boolean isValidTimestamp(ServerClock timestamp, long nowMs) {
        // Compares by identity, so only the exact object last returned by updatePosition can pass,
        // and only while position and generation are unchanged.
        return timestamp == lastTimestamp && timestamp.position == nowMs && timestamp.position == streamPosition && timestamp.generation == generation;
    }

    public ServerClock updatePosition(long nowMs, long elapsedMs, boolean forceSync) {
        AudioTimestampBuffer buffer = (AudioTimestampBuffer) timestampSource;
        if (streamPosition != nowMs) {
            streamPosition = nowMs;
            generation++;
            lastPosition = -1L;
            lastTimestamp = null;
            buffer.position = nowMs;
            buffer.lastElapsed = -1;
            buffer.started = false;
            buffer.finished = false;
        }
        // For example, with lastPosition 1,000 and elapsedMs 301,000 the gap is 300,000, which
        // reaches the limit and resyncs; a negative gap means elapsedMs went backwards.
        long timeSinceSync = elapsedMs - lastPosition;
        // resync at most every five minutes unless forced or the clock went backwards
        if (forceSync || lastPosition < 0 || timeSinceSync < 0 || timeSinceSync >= 300000) {
            if (forceSync) {
                generation++;
            }
            if (buffer.accept(nowMs, elapsedMs, forceSync)) {
                // lastPosition only advances when the buffer accepts the sync, so a rejected
                // attempt is tried again on the next call.
                lastPosition = elapsedMs;
                ServerClock sync = new ServerClock(nowMs, generation, elapsedMs);
                lastTimestamp = sync;
                return sync;
            }
        }
        return null;
    }
}
