/*
 * Per-sample table for one track: parallel arrays of offsets, sizes, times and flags, checked to
 * be equal in length, plus maximum size and duration. The constructor changes the flags array it
 * is given in place, and lookups search the times array.
 */
package app.media.mp4;

public final class SampleTable {
	public final int sampleCount;
	public final int maximumSize;
	
	public final QueryTask track;
	public final long[] offsets;
	public final int[] sizes;
	public final long[] timesUs;
	public final int[] flags;

	public final long durationUs;

	public SampleTable(QueryTask track, long[] offsets, int[] sizes, int maximumSize, long[] timesUs, int[] flags, long durationUs) {
		app.adapters.CacheGuard.checkArgument(sizes.length == timesUs.length);
		app.adapters.CacheGuard.checkArgument(offsets.length == timesUs.length);
		app.adapters.CacheGuard.checkArgument(flags.length == timesUs.length);
		this.track = track;
		this.offsets = offsets;
		this.sizes = sizes;
		this.maximumSize = maximumSize;
		this.timesUs = timesUs;
		this.flags = flags;
		this.durationUs = durationUs;
		// The count comes from the arrays, so empty arrays give zero and the last-sample flag is
		// skipped.
		this.sampleCount = offsets.length;
		if (flags.length > 0) {
			// Sets bit 29 on the flags of the final sample.
			flags[flags.length - 1] |= 0x20000000;
		}
	}

	public final int indexOfSyncSampleAtOrAfter(long timeUs) {
		// Starts at the index binarySearchCeil returns for timeUs and walks forward to the first
		// sync flag, returning -1 when no later sync sample exists.
		for (int i = app.adapters.CacheIo.binarySearchCeil(timesUs, timeUs, true); i < timesUs.length; i++) {
			// Bit 0 marks a sync sample.
			if ((flags[i] & 1) != 0) {
				return i;
			}
		}
	
		return -1;
	}
}
