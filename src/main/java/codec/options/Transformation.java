/*
 * Transforms a decoded resource to a target width and height, and as a Key also adds its identity
 * to cache digests.
 */
package codec.options;

import android.content.Context;

import resource.DecodedResource;

/**
 * Transforms a resource.
 */
public interface Transformation extends Key {
	public DecodedResource transform(Context context, DecodedResource resource, int outWidth, int outHeight);
}
