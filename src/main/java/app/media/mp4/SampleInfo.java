package app.media.mp4;

/**
 * One sample's time in microseconds, sync flag and size.
 */
public final class SampleInfo {
	public final long timeUs;
	public final boolean isSyncSample;
	public final int size;

	public SampleInfo(long timeUs, boolean isSyncSample, int size) {
		this.timeUs = timeUs;
		this.isSyncSample = isSyncSample;
		this.size = size;
	}
}
