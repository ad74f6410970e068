package codec.options;

import android.text.TextUtils;

import callbacks.IndexedCallback;
import text.Strings;

/**
 * A key with a default value that can be included in {@link Options}.
 */
public final class Option {

	/**
	 * Updater shared by every option built with of().
	 */
	public static final IndexedCallback DEFAULT = new IndexedCallback(12, false);
	public final String key;
	public final Object value;
	public final DataUpdater updater;
	/**
	 * Filled lazily by Options; volatile so other threads see the written array. Two threads may
	 * both encode it, giving equal bytes.
	 */
	public volatile byte[] keyBytes;

	public Option(String key, Object defaultValue, DataUpdater updater) {
		// Null and empty keys are rejected because equality and hashing rely only on the key.
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("Must not be null or empty");
		}
		this.key = key;
		this.value = defaultValue;
		this.updater = updater;
	}

	/**
	 * Returns a new {@link Option} with the given default value and key.
	 */
	public static Option of(Object defaultValue, String key) {
		return new Option(key, defaultValue, DEFAULT);
	}

	@Override
	public boolean equals(Object o) {
		// Default value and updater are ignored: options with the same key are equal.
		if (o instanceof Option) {
			Option other = (Option) o;
			return key.equals(other.key);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Option{key='");
		return Strings.appendAndBuild(key, "'}", builder);
	}
}
