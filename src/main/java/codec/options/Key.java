package codec.options;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * An interface for uniquely identifying some data.
 */
public interface Key {

	/**
	 * A fixed charset keeps key bytes, and so digests, independent of the platform's default
	 * charset.
	 */
	Charset CHARSET = Charset.forName("UTF-8");

	/**
	 * Adds all uniquely identifying information to the given digest.
	 */
	void updateDiskCacheKey(MessageDigest messageDigest);

	@Override
	boolean equals(Object o);

	@Override
	int hashCode();
}
