/*
 * Declares the operations of a playable period, adding to RetryPolicy: preparing with a callback,
 * selecting tracks into sample streams, seeking with optional position adjustment, reading
 * discontinuities and re-evaluating the buffer.
 */
package app.glue;

public interface MediaPeriod extends app.glue.RetryPolicy {
	long seekToUs(long positionUs);

	long adjustSeekPositionUs(long positionUs, playback.SeekParameters seekParameters);

	void maybeThrowPrepareError();

	void prepare(MediaPeriodCallback callback, long positionUs);

	long readDiscontinuity();

	TrackGroupArray getTrackGroups();

	long selectTracks(trackselection.TrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams, boolean[] streamResetFlags, long positionUs);

	void reevaluateBuffer(long positionUs);
}
