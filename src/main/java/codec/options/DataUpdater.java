package codec.options;

import java.security.MessageDigest;

/**
 * Adds an option's value to a digest.
 */
public interface DataUpdater {
	/**
	 * Adds the given object to the digest.
	 *
	 * @param keyBytes      The bytes of the option's key.
	 * @param object        The value to be written.
	 * @param messageDigest The digest to update.
	 */
	void update(byte[] keyBytes, Object object, MessageDigest messageDigest);

}
