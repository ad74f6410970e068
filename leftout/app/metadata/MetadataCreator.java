/*
 * A Parcelable creator that rebuilds ExoPlayer Metadata objects through Metadata's Parcel
 * constructor and sizes Metadata arrays when a parcel holds several.
 */
package app.metadata;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.metadata.Metadata;

public final class MetadataCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		return new Metadata(parcel);
	}

	@Override
	public final Object[] newArray(int i) {
		return new Metadata[i];
	}
}
