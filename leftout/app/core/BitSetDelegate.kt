// Lines moved out of src/main/java/app/core/BitSetDelegate.kt: the library roles that no app code
// constructs: kind 1 (RecyclerView's chained bit set), kind 3 (a GMS clock holder), kind 9 (a byte
// source), kinds 10, 11 and 14 (ExoPlayer extractor input and output wrappers with a start offset),
// the cue timeline, and the GMS measurement failure listener, with the interfaces and imports they
// used. (The parameter type of the kind 8 constructor, app.lease.LeasePool, is written as
// AcquisitionPayload in place: AcquisitionHelper builds kind 8 from its pending acquisition.)
// Not compiled.

import app.io.ByteSource
import app.media.checks.MediaChecks
import app.media.extractor.MediaInput
import app.media.extractor.MediaOutput
import app.media.extractor.MediaSeekMap
import app.media.extractor.MediaTrack
import app.media.legacy.LegacyInput
import app.media.legacy.LegacyOutput
import app.media.legacy.LegacySeekMap
import app.media.legacy.LegacyTrack
import app.media.legacychecks.LegacyChecks
import app.media.legacyseek.OffsetLegacySeekMap
import app.media.seek.OffsetSeekMap
import app.media.text.CueTimeline
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.util.Clock
import com.google.android.gms.measurement.internal.zzgq
import com.google.android.gms.tasks.OnFailureListener
import com.google.common.collect.ImmutableList

class BitSetDelegate : OnFailureListener, QueryCallback, MediaInput, MediaOutput, CueTimeline, LegacyInput,
    LegacyOutput {

    constructor(clock: Clock) {
        kind = 3
        Preconditions.checkNotNull(clock)
        target = clock
    }

    constructor(input: LegacyInput, startPosition: Long) {
        kind = 14
        target = input
        // The start offset may not exceed the input's position, so positions seen through this
        // wrapper are never negative.
        LegacyChecks.checkArgument(input.getPosition() >= startPosition)
        longValue = startPosition
    }

    constructor(source: ByteSource) {
        kind = 9
        target = source
        // 262144 is 256 × 1024.
        longValue = 262144L
    }

    constructor(input: MediaInput, startPosition: Long) {
        kind = 10
        target = input
        MediaChecks.checkArgument(input.getPosition() >= startPosition)
        longValue = startPosition
    }

    // البتات من 64 فما فوق تُحفظ في العقدة التالية.
    fun ensureNext() {
        if (target == null) {
            target = BitSetDelegate(1)
        }
    }

    fun get(index: Int): Boolean {
        // Each node holds 64 bits. Index 130 goes to the next node as 66 and then to the one after
        // as 2. Reads past the end create nodes.
        if (index >= 64) {
            ensureNext()
            return (target as BitSetDelegate).get(index - 64)
        }
        return (longValue and (1L shl index)) != 0L
    }

    /**
     * Bits at and above index move up by one, and the bit pushed out of bit 63 is inserted at
     * index 0 of the next node. Example: 0b1011 with insert(1, true) gives 0b10101, then bit 1 is
     * set, giving 0b10111.
     */
    fun insert(index: Int, value: Boolean) {
        if (index >= 64) {
            ensureNext()
            (target as BitSetDelegate).insert(index - 64, value)
            return
        }
        val bits = longValue
        val lastBit = (bits and Long.MIN_VALUE) != 0L
        val mask = (1L shl index) - 1L
        longValue = ((bits and mask.inv()) shl 1) or (bits and mask)
        if (value) {
            set(index)
        } else {
            clear(index)
        }
        // No next node is created when the bit pushed out is 0 and none exists yet.
        if (!lastBit && target == null) {
            return
        }
        ensureNext()
        (target as BitSetDelegate).insert(0, lastBit)
    }

    /**
     * This clears the bit and moves the higher bits down by one. Example: 0b10110 with remove(2)
     * returns true and leaves 0b1010.
     */
    fun remove(index: Int): Boolean {
        if (index >= 64) {
            ensureNext()
            return (target as BitSetDelegate).remove(index - 64)
        }
        val mask = 1L shl index
        val bits = longValue
        val wasSet = (bits and mask) != 0L
        val cleared = bits and mask.inv()
        longValue = cleared
        val lowMask = mask - 1L
        // Bit index is already cleared and the bits below it are masked out, so the rotation
        // always brings a 0 into bit 63.
        longValue = (cleared and lowMask) or java.lang.Long.rotateRight(lowMask.inv() and cleared, 1)
        val next = target as BitSetDelegate?
        if (next != null) {
            // Bit 0 of the next node fills bit 63 here and is then removed there, which cascades
            // along the chain. Empty nodes are kept.
            if (next.get(0)) {
                set(63)
            }
            (target as BitSetDelegate).remove(0)
        }
        return wasSet
    }

    fun reset() {
        longValue = 0L
        val next = target as BitSetDelegate?
        next?.reset()
    }

    fun set(index: Int) {
        if (index >= 64) {
            ensureNext()
            (target as BitSetDelegate).set(index - 64)
            return
        }
        longValue = longValue or (1L shl index)
    }

    /**
     * This timeline has a single event at time longValue. Index 0 is returned only if the event is
     * strictly later than timeUs.
     */
    override fun nextEventIndex(timeUs: Long): Int {
        if (longValue > timeUs) {
            return 0
        }
        return -1
    }

    /**
     * Cues from target apply from longValue onwards. Before that the list is empty.
     */
    override fun cuesAt(timeUs: Long): List<*> {
        if (timeUs >= longValue) {
            return target as ImmutableList<*>
        }
        return ImmutableList.of<Any>()
    }

    override fun peekFullyOrEnd(buffer: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean {
        return when (kind) {
            10 -> (target as MediaInput).peekFullyOrEnd(buffer, offset, length, allowEndOfInput)
            else -> (target as LegacyInput).peekFullyOrEnd(buffer, offset, length, allowEndOfInput)
        }
    }

    override fun resetPeek() {
        when (kind) {
            10 -> (target as MediaInput).resetPeek()
            else -> (target as LegacyInput).resetPeek()
        }
    }

    override fun readFullyOrEnd(buffer: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean {
        return when (kind) {
            10 -> (target as MediaInput).readFullyOrEnd(buffer, offset, length, allowEndOfInput)
            else -> (target as LegacyInput).readFullyOrEnd(buffer, offset, length, allowEndOfInput)
        }
    }

    override fun eventTime(index: Int): Long {
        LegacyChecks.checkArgument(index == 0)
        return longValue
    }

    /**
     * Length and positions are relative to the start offset. An underlying position of 1500 with
     * offset 1000 reads as 500. Every kind except 10 is treated as a LegacyInput.
     */
    override fun getLength(): Long {
        val length: Long
        val offset: Long
        when (kind) {
            10 -> {
                length = (target as MediaInput).getLength()
                offset = longValue
            }
            else -> {
                length = (target as LegacyInput).getLength()
                offset = longValue
            }
        }
        return length - offset
    }

    override fun getPosition(): Long {
        val position: Long
        val offset: Long
        when (kind) {
            10 -> {
                position = (target as MediaInput).getPosition()
                offset = longValue
            }
            else -> {
                position = (target as LegacyInput).getPosition()
                offset = longValue
            }
        }
        return position - offset
    }

    override fun peekInto(offset: Int, buffer: ByteArray, length: Int) {
        when (kind) {
            10 -> (target as MediaInput).peekInto(offset, buffer, length)
            else -> (target as LegacyInput).peekInto(offset, buffer, length)
        }
    }

    override fun peekPosition(): Long {
        val peekPosition: Long
        val offset: Long
        when (kind) {
            10 -> {
                peekPosition = (target as MediaInput).peekPosition()
                offset = longValue
            }
            else -> {
                peekPosition = (target as LegacyInput).peekPosition()
                offset = longValue
            }
        }
        return peekPosition - offset
    }

    override fun skipExactly(length: Int) {
        when (kind) {
            10 -> (target as MediaInput).skipExactly(length)
            else -> (target as LegacyInput).skipExactly(length)
        }
    }

    override fun eventCount(): Int {
        return 1
    }

    override fun peekSome(offset: Int, buffer: ByteArray, length: Int): Int {
        return when (kind) {
            10 -> (target as MediaInput).peekSome(offset, buffer, length)
            else -> (target as LegacyInput).peekSome(offset, buffer, length)
        }
    }

    override fun skipSome(length: Int): Int {
        return when (kind) {
            10 -> (target as MediaInput).skipSome(length)
            else -> (target as LegacyInput).skipSome(length)
        }
    }

    /**
     * Only kind 11 is a MediaOutput here. Every other kind is treated as a LegacyOutput.
     */
    override fun endTracks() {
        when (kind) {
            11 -> (target as MediaOutput).endTracks()
            else -> (target as LegacyOutput).endTracks()
        }
    }

    override fun advancePeek(length: Int) {
        when (kind) {
            10 -> (target as MediaInput).advancePeek(length)
            else -> (target as LegacyInput).advancePeek(length)
        }
    }

    override fun onFailure(e: Exception) {
        val state = target as zzgq
        val value = longValue
        state.c.set(value)
    }

    override fun trackLegacy(id: Int, type: Int): LegacyTrack {
        return (target as LegacyOutput).trackLegacy(id, type)
    }

    /**
     * The seek map is wrapped with this object, so seek positions take the start offset into
     * account.
     */
    override fun seekMapLegacy(seekMap: LegacySeekMap) {
        (target as LegacyOutput).seekMapLegacy(OffsetLegacySeekMap(this, seekMap))
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return when (kind) {
            10 -> (target as MediaInput).read(buffer, offset, length)
            else -> (target as LegacyInput).read(buffer, offset, length)
        }
    }

    override fun readFully(buffer: ByteArray, offset: Int, length: Int) {
        when (kind) {
            10 -> (target as MediaInput).readFully(buffer, offset, length)
            else -> (target as LegacyInput).readFully(buffer, offset, length)
        }
    }

    override fun seekMap(seekMap: MediaSeekMap) {
        (target as MediaOutput).seekMap(OffsetSeekMap(this, seekMap, seekMap))
    }

    override fun toString(): String {
        return when (kind) {
            // Higher nodes are printed first, joined by "xx". toBinaryString drops leading zeros,
            // so chunk widths vary.
            1 -> if (target == null) {
                java.lang.Long.toBinaryString(longValue)
            } else {
                (target as BitSetDelegate).toString() + "xx" + java.lang.Long.toBinaryString(longValue)
            }
            else -> super.toString()
        }
    }

    /**
     * Unlike set and get, clearing past the end creates no node, because missing bits already read
     * as 0 once created.
     */
    fun clear(index: Int) {
        if (index >= 64) {
            val next = target as BitSetDelegate?
            next?.clear(index - 64)
            return
        }
        longValue = longValue and (1L shl index).inv()
    }

    /**
     * This counts the set bits below index. Example: 0b1011 with index 2 masks to 0b11 and returns
     * 2. With no next node, index 64 or more counts every bit in this node.
     */
    fun countOnesBefore(index: Int): Int {
        val next = target as BitSetDelegate?
        if (next == null) {
            if (index >= 64) {
                return java.lang.Long.bitCount(longValue)
            }
            return java.lang.Long.bitCount(longValue and ((1L shl index) - 1L))
        }
        if (index < 64) {
            return java.lang.Long.bitCount(longValue and ((1L shl index) - 1L))
        }
        // At exactly index 64 the next node is asked for countOnesBefore(0), which is always 0.
        val upper = next.countOnesBefore(index - 64)
        return java.lang.Long.bitCount(longValue) + upper
    }

    override fun track(id: Int, type: Int): MediaTrack {
        return (target as MediaOutput).track(id, type)
    }

// The MainActivity role of onQueryFailed/onQueryResult (QueryCallback = app.teltetor.ResultCallback
// onFailure2/onSuccess): no app code constructs it, and app.session.SessionRegistry exists nowhere in
// the tree (twins: app.main.MainTask = app.ui.handlers.MainActivityTask, app.main.RetryOutcomeTask =
// app.ui.handlers.TerminalOutcomeRunnable). Kind 7 stays in src, written out in place.
// Imports it used: app.main.MainTask, app.main.RetryOutcomeTask, app.session.QueryCallback,
// app.session.SessionRegistry, com.google.android.material.datepicker.CallbackRunnable,
// com.fenrivel.haloswan.pay.access.AccessClient, com.fenrivel.haloswan.ui.MainActivity
    /**
     * Kind 7 posts the same callback code on failure and on result. Otherwise, id -1 resets the
     * session registry and sets status 3, and any other id is recorded as a failure on
     * retryBarrier.
     */
    override fun onQueryFailed(message: String) {
        when (kind) {
            7 -> {
                val handler = (target as AccessClient).handler
                val requestId = longValue
                handler.post(CallbackRunnable(this, requestId, 4))
            }
            else -> {
                val activity = target as MainActivity
                val requestId = longValue
                if (requestId == -1L) {
                    SessionRegistry.instance().reset()
                    activity.setStatus(3)
                    activity.handler.post(MainTask(activity, 0))
                } else {
                    val outcome = activity.retryBarrier.record(requestId, false)
                    activity.handler.post(RetryOutcomeTask(this, requestId, outcome, 0))
                }
            }
        }
    }

    override fun onQueryResult(results: List<*>) {
        when (kind) {
            7 -> {
                val handler = (target as AccessClient).handler
                val requestId = longValue
                handler.post(CallbackRunnable(this, requestId, 4))
            }
            else -> {
                val activity = target as MainActivity
                val requestId = longValue
                // Here id -1 sets status 2 and refreshes the activity. Any other id is recorded as
                // a success on retryBarrier.
                if (requestId == -1L) {
                    SessionRegistry.instance().reset()
                    MainActivity.clearPending()
                    activity.setStatus(2)
                    activity.handler.post(MainTask(activity, 0))
                    activity.refresh()
                } else {
                    val outcome = activity.retryBarrier.record(requestId, true)
                    activity.handler.post(RetryOutcomeTask(this, requestId, outcome, 1))
                }
            }
        }
    }
