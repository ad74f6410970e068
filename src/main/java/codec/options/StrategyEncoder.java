package codec.options;

import com.bumptech.glide.load.EncodeStrategy;

/**
 * A {@link FileEncoder} that also tells which {@link EncodeStrategy} to use.
 *
 * @see FileEncoder
 */
public interface StrategyEncoder extends FileEncoder {

	/**
	 * Returns the {@link EncodeStrategy} to use for the given options.
	 *
	 * @param options The options to apply to the encode.
	 */
	EncodeStrategy getEncodeStrategy(Options options);
	
}
