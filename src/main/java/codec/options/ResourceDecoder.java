package codec.options;

import java.io.IOException;

import resource.DecodedResource;

/**
 * Decodes resources from source data.
 */
public interface ResourceDecoder {
	/**
	 * Returns true if this decoder can decode the given source.
	 *
	 * @param source  The data to be decoded.
	 * @param options The options.
	 */
	public boolean handles(Object source, Options options) throws IOException;

	/**
	 * Returns a decoded resource.
	 *
	 * @param source  The source to decode from.
	 * @param width   The width of the resource.
	 * @param height  The height of the resource.
	 * @param options The options.
	 */
	public DecodedResource decode(Object source, int width, int height, Options options) throws IOException;
}
