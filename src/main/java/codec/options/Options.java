package codec.options;

import java.security.MessageDigest;

import cache.ValueMap;

/**
 * Contains a collection of {@link Option}s and their values.
 */
public final class Options implements Key {
	/**
	 * Entries are read by index when building the disk cache key, so their order affects the
	 * digest.
	 */
	public final ValueMap values = new ValueMap(0);

	@Override
	public final void updateDiskCacheKey(MessageDigest messageDigest) {
		// Two maps with the same pairs but a different entry order feed the digest differently.
		for (int i = 0; i < values.size; i++) {
			Option option = (Option) values.keyAt(i);
			Object value = values.valueAt(i);
			DataUpdater updater = option.updater;
			// The key bytes are encoded once and kept on the option.
			if (option.keyBytes == null) {
				option.keyBytes = option.key.getBytes(Key.CHARSET);
			}
			updater.update(option.keyBytes, value, messageDigest);
		}
	}

	/**
	 * Returns the value set for the given option, or the option's default value.
	 *
	 * @param option The option to get a value for.
	 */
	public final Object get(Option option) {
		// containsKey is checked rather than testing for null, so an explicitly set null value is
		// returned instead of the default.
		return values.containsKey(option) ? values.get(option) : option.value;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Options) {
			Options other = (Options) o;
			return values.equals(other.values);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return "Options{values=" + values + '}';
	}
}
