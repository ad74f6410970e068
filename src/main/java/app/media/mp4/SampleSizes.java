package app.media.mp4;

/** A box containing sample sizes (e.g. stsz, stz2). */
public interface SampleSizes {

    /** Returns the number of samples. */
    int getSampleCount();

    /** Returns the size for the next sample. */
    int getSampleSize();

	/**
	 * The size shared by every sample, or -1 when sizes vary per sample.
	 */
	int getFixedSampleSize();
}
