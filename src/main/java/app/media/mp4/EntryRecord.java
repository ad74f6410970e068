/*
 * Immutable holder of a MIME type, a data byte array kept by reference, and start and end times.
 */
package app.media.mp4;

public final class EntryRecord {
	public final String mimeType;
	public final byte[] data;
	public final long startTime;
	public final long endTime;

	public EntryRecord(String mimeType, byte[] data, long startTime, long endTime) {
		this.mimeType = mimeType;
		this.data = data;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
