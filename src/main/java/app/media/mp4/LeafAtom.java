/*
 * Holds a leaf MP4 box: its type and its payload as a parsable byte array.
 */
package app.media.mp4;

public final class LeafAtom extends Atom {

	public final mediautil.ParsableByteArray data;

	public LeafAtom(int type, mediautil.ParsableByteArray data) {
		super(type, 0);
		this.data = data;
	}
}
