/*
 * Read-only view of positions start to end-1 of another list, holding no copy: get shifts the
 * index by offset, and subList builds a view on the same source rather than nesting views.
 */
package app.collect;

import text.Strings;
import app.util.AppUtils;

import java.util.List;
import java.util.RandomAccess;

public final class RangeList extends AbstractReadOnlyList implements RandomAccess {
	public final AbstractReadOnlyList source;
	public final int offset;
	public final int count;

	public RangeList(AbstractReadOnlyList source, int start, int end) {
		super(0);
		this.source = source;
		offset = start;
		AppUtils.checkRange(start, end, source.size2());
		count = end - start;
	}

	@Override
	public final int size2() {
		return count;
	}

	@Override
	public final Object get(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException(
					Strings.format(index, count, "index: ", ", size: ")
			);
		}
		// For RangeList(source, 10, 20), get(3) reads source.get(13).
		return source.get(offset + index);
	}

	@Override
	public final List subList(int start, int end) {
		AppUtils.checkRange(start, end, count);
		return new RangeList(source, start + offset, end + offset);
	}
}
