/*
 * Holds a parsed MP4 container box, made of its type and size plus two lists that callers fill
 * after construction: child leaf atoms and nested containers. Each lookup scans its own list in
 * insertion order and returns the first child whose type equals the argument, or null when none
 * does.
 */
package app.media.mp4;

import java.util.ArrayList;
import java.util.Arrays;

public final class ContainerAtom extends Atom {
	public final long size;
	public final ArrayList leaves;
	public final ArrayList containers;

	@androidx.annotation.Nullable
	public final app.media.mp4.ContainerAtom getContainerAtomOfType(int type) {
		final var containers = this.containers;
		final var len = containers.size();

		// A linear scan, so when several children share a type the earliest one added is returned.
		for (int i = 0 ; i < len ; i ++) {
			final var container = (app.media.mp4.ContainerAtom) containers.get(i);
			final var matches = container.type == type;
			if (matches) {
				return container;
			}
		}

		return null;
	}

	@androidx.annotation.Nullable
	public final app.media.mp4.LeafAtom getLeafAtomOfType(int type) {
		final var leaves = this.leaves;
		final var len = leaves.size();

		for (int i = 0 ; i < len ; i ++) {
			final var container = (app.media.mp4.LeafAtom) leaves.get(i);
			final var matches = container.type == type;
			if (matches) {
				return container;
			}
		}

		return null;
	}

	public ContainerAtom(int type, long size) {
		super(type, 0);
		this.size = size;
		leaves = new ArrayList();
		containers = new ArrayList();
	}

	@Override
	public final String toString() {
		return Atom.getAtomTypeString(this.type) + " leaves: " + Arrays.toString(leaves.toArray()) + " containers: " + Arrays.toString(containers.toArray());
	}
}
