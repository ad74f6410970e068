package codec.options;

import com.bumptech.glide.load.ImageHeaderParser$ImageType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import pool.BytePool;

/**
 * Reads orientation, transparency and type information from the header of an image.
 */
public interface ImageHeaderParser {
	/**
	 * Returns the orientation for the image.
	 *
	 * @param is            An {@link InputStream} with the image's header.
	 * @param byteArrayPool A pool of byte arrays for parsing.
	 */
	int getOrientation(InputStream is, BytePool byteArrayPool) throws IOException;

	/** Returns the image type for the image header. */
	ImageHeaderParser$ImageType getType(InputStream is) throws IOException;

	/** Returns the image type for the image header. */
	ImageHeaderParser$ImageType getType(ByteBuffer byteBuffer) throws IOException;

	/** Returns the orientation for the given {@link ByteBuffer}. */
	int getOrientation(ByteBuffer byteBuffer, BytePool byteArrayPool) throws IOException;

	/**
	 * Returns true if the given image contains a transparency channel.
	 *
	 * @param is The input stream containing image data.
	 */
	boolean hasAlpha(InputStream is, BytePool byteArrayPool) throws IOException;

	/**
	 * Returns true if the given image contains a transparency channel.
	 *
	 * @param byteBuffer The input buffer containing image data.
	 */
	boolean hasAlpha(ByteBuffer byteBuffer, BytePool byteArrayPool) throws IOException;
}
