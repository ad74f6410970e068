/*
 * Stores one variant tag and three fields whose meaning depends on the constructor used. Variants
 * 0 and 4 read a stsz sample size table from a leaf atom, one per atom type, and leave the data
 * positioned at the first per-sample entry, so getSampleSize either returns the fixed size or
 * reads the next entry. Other constructors pack unrelated values into the same fields, and
 * createDataSource reads them as request properties, a size and a count.
 */
package app.media.mp4;

import http.RequestProperties;
import legacyutil.ByteReader;

import playercore.Format2;

public final class SampleSizeBox implements SampleSizes, datasource.DataSourceFactory, mp4legacy.LegacySampleSizes {
	public final int variant;
	public final Object data;

	public final int fixedSampleSize;

	/**
	 * The number of samples in the table.
	 */
	public final int sampleCount;

	public SampleSizeBox(app.media.mp4.LeafAtom sampleSizeAtom, androidx.media3.common.b_2 format) {
		this.variant = 0;
		final var atom = sampleSizeAtom.data;
		data = atom;
		// Skips the 8-byte box header and the 4-byte version and flags to reach the stsz
		// sample_size field.
		atom.setPosition(12);
		int readBigEndian = atom.readUnsignedIntToInt();
		if ("audio/raw".equals(format.m)) {
			final var mad = app.adapters.CacheIo.getPcmFrameSize(format.C, format.A);
			// For raw PCM the stsz size must be a nonzero multiple of the frame size, or the frame
			// size from the format replaces it; for example frame size 4 and stsz size 6 give 4.
			if (readBigEndian == 0 || readBigEndian % mad != 0) {
				app.adapters.CacheGuard.warn("AtomParsers", "Audio sample size mismatch. stsd sample size: " + mad + ", stsz sample size: " + readBigEndian);
				readBigEndian = mad;
			}
		}
		// Zero means sizes vary per sample and is stored as -1, so getSampleSize then reads one
		// table entry per call.
		fixedSampleSize = (readBigEndian == 0) ? -1 : readBigEndian;
		// After sample_count the data position is at the first per-sample size entry.
		sampleCount = atom.readUnsignedIntToInt();
	}

	public SampleSizeBox(mp4legacy.LegacyLeafAtom stszAtom, Format2 format) {
		this.variant = 4;
		final var atom = stszAtom.data;
		data = atom;
		atom.setPosition(12);
		int readBigEndian = atom.readUnsignedIntToInt();
		if ("audio/raw".equals(format.sampleMimeType)) {
			final var mad = legacyutil.DeviceInfo.getPcmFrameSize(format.pcmEncoding, format.channelCount);
			if (readBigEndian == 0 || readBigEndian % mad != 0) {
				legacyutil.AssertUtil.warn("AtomParsers", "Audio sample size mismatch. stsd sample size: " + mad + ", stsz sample size: " + readBigEndian);
				readBigEndian = mad;
			}
		}
		fixedSampleSize = (readBigEndian == 0) ? -1 : readBigEndian;
		sampleCount = atom.readUnsignedIntToInt();
	}

	@Override
	public final int getSampleCount() {
		switch (variant) {
			case 0:
				return sampleCount;
			default:
				return sampleCount;
		}
	}

	@Override
	public final int getSampleSize() {
		switch (variant) {
			case 0: {
				final var i = fixedSampleSize;
				if (i == -1) {
					// Consumes four bytes per call, so it must be called exactly once per sample,
					// in order.
					return ((mediautil.ParsableByteArray) data).readUnsignedIntToInt();
				}
				return i;
			} default: {
				final var i = fixedSampleSize;
				if (i == -1) {
					return ((ByteReader) data).readUnsignedIntToInt();
				}
				return i;
			}
		}
	}

	@Override
	public final int getFixedSampleSize() {
		switch (variant) {
			case 0:
				return fixedSampleSize;
			default:
				return fixedSampleSize;
		}
	}

	@Override
	public final datasource.DataSource createDataSource() {
		// Expects data to hold RequestProperties, as set by the single-int constructor for any
		// value other than 3, where both numbers are 8000.
		final var properties = (RequestProperties) data;
		final var sampleSize = fixedSampleSize;
		return new datasource.HttpDataSource(sampleSize, sampleCount, properties);
	}

	public SampleSizeBox(int fixedSampleSize, int i) {
		this.variant = 3;
		this.data = null;
		this.fixedSampleSize = fixedSampleSize;
		// Keeps the low three bits and maps 0 to 8, so the count is 1 to 8; for example 13 gives 5
		// and 16 gives 8.
		i &= 7;
		sampleCount = i == 0 ? 8 : i;
	}

	public SampleSizeBox(byte[] bArr, int fixedSampleSize, int fieldSize) {
		this.variant = 1;
		this.data = bArr;
		this.fixedSampleSize = fixedSampleSize;
		sampleCount = fieldSize;
	}

	public SampleSizeBox(int i) {
		this.variant = i;
		switch (i) {
			case 3:
				// Variant 3 holds an empty 256-slot array of boxes with size and count zero.
				data = new SampleSizeBox[256];
				fixedSampleSize = 0;
				sampleCount = 0;
				break;
			default:
				data = new RequestProperties(1);
				fixedSampleSize = 8000;
				sampleCount = 8000;
				break;
		}
	}
}
