package codec.options;

import java.io.File;

/**
 * Writes data to a file.
 */
public interface FileEncoder {
	/**
	 * Writes the given data to the given file.
	 *
	 * @param data    The data to write.
	 * @param file    The File to write the data to.
	 * @param options The options to apply to the encode.
	 */
	boolean write(Object data, File file, Options options);
}
