/*
 * Steps through the entries of the table passed as stsz while tracking run boundaries in the table
 * passed as stco; the two modes differ only in the byte-reader type. Each successful moveNext
 * stores the next 32-bit value, or 64-bit when hasLargeSizes, in sampleSize. At each run boundary
 * it reads that run's count into nextSyncSample and the zero-based index where the next run starts
 * into nextSyncChunk. Each instance is single-pass and keeps advancing both readers.
 */
package app.media.mp4;

import com.google.android.exoplayer2.ParserException;

import legacyutil.ByteReader;
import mediautil.ParsableByteArray;

public final class TrackIterator {
	
	public final int sampleCount;
	public long sampleSize;
	public final int mode;
	public final Object chunkTable;
	public final Object sampleSizeTable;
	public final boolean hasLargeSizes;
	public int remainingChunks;
	public int currentIndex;
	public int nextSyncChunk;
	public int nextSyncSample;

	public final boolean moveNext() {
		switch (mode) {
			case 0: {
				final var atom = (ParsableByteArray) sampleSizeTable;
				final var gravity = (ParsableByteArray) chunkTable;
				currentIndex ++;
				// Returns false once every entry has been consumed, leaving currentIndex at
				// sampleCount.
				if (currentIndex == sampleCount) {
					return false;
				}
				sampleSize = hasLargeSizes ? atom.readUnsignedLongToLong() : atom.readUnsignedInt();
				if (currentIndex == nextSyncChunk) {
					nextSyncSample = gravity.readUnsignedIntToInt();
					gravity.skipBytes(4);
					// Reads the next run's 1-based start minus one, or -1 after the last run so
					// the check never matches again; with two runs starting at 1 and 5, index 0
					// sets it to 4 and index 4 sets it to -1.
					nextSyncChunk = --remainingChunks > 0 ? (gravity.readUnsignedIntToInt() - 1) : -1;
				}
				return true;
			}
			default: {
				final var manitweed = (ByteReader) sampleSizeTable;
				final var chunks = (ByteReader) chunkTable;
				currentIndex ++;
				if (currentIndex == sampleCount) {
					return false;
				}
				sampleSize = hasLargeSizes ? manitweed.readUnsignedLongToLong() : manitweed.readUnsignedInt();
				if (currentIndex == nextSyncChunk) {
					nextSyncSample = chunks.readUnsignedIntToInt();
					chunks.skipBytes(4);
					nextSyncChunk = --remainingChunks > 0 ? (chunks.readUnsignedIntToInt() - 1) : -1;
				}
				return true;
			}
		}
	}

	public TrackIterator(ByteReader stco, ByteReader stsz, boolean hasLargeSizes) throws ParserException {
		this.mode = 1;
		this.chunkTable = stco;
		this.sampleSizeTable = stsz;
		this.hasLargeSizes = hasLargeSizes;
		// Both tables skip a 12-byte header, and the first word after it is the entry count.
		stsz.setPosition(12);
		sampleCount = stsz.readUnsignedIntToInt();
		stco.setPosition(12);
		remainingChunks = stco.readUnsignedIntToInt();
		// The first run must start at entry 1; since nextSyncChunk starts at 0, the first moveNext
		// reads that run.
		com.bumptech.glide.c_2.g("first_chunk must be 1", (stco.readInt() == 1));
		// -1 so the first moveNext advances to index 0.
		currentIndex = -1;
	}

	public TrackIterator(ParsableByteArray stco, ParsableByteArray stsz, boolean hasLargeSizes) throws androidx.media3.common.ParserException {
		this.mode = 0;
		this.chunkTable = stco;
		this.sampleSizeTable = stsz;
		this.hasLargeSizes = hasLargeSizes;
		stsz.setPosition(12);
		sampleCount = stsz.readUnsignedIntToInt();
		stco.setPosition(12);
		remainingChunks = stco.readUnsignedIntToInt();
		extractor.ExtractorChecks.checkContainerInput("first_chunk must be 1", (stco.readInt() == 1));
		currentIndex = -1;
	}
}
