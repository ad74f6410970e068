/*
 * Shares five mutable fields among unrelated roles chosen by mode. Modes 0 and 3 read compact
 * sample sizes (stz2) from an atom, with tail as the field size in bits, head as the sample count,
 * count as sizes read so far and mask as the last byte read. Mode 1 is a growable int ring-buffer
 * queue whose array length stays a power of two, so mask wraps the head and tail indices. Mode 2
 * is a window-insets listener that sizes and pads a view from the four stored ints.
 */
package app.media.mp4;

import android.view.View;

import java.util.NoSuchElementException;

import legacyutil.ByteReader;
import viewcompat.OnApplyWindowInsetsListener;
import viewcompat.WindowInsetsCompat;

public final class SampleSizeReader implements SampleSizes, OnApplyWindowInsetsListener, mp4legacy.LegacySampleSizes {
	public final int mode;
	public int head;
	public int tail;
	public int count;
	public Object buffer;
	public int mask;

	@Override
	public final int getSampleSize() {
		switch (mode) {
			case 0: {
				final var gravity = (mediautil.ParsableByteArray) buffer;
				final var tail = this.tail;
				// Field sizes 8 and 16 read one whole entry per call; any other field size is
				// treated as 4-bit packing.
				switch (tail) {
					case 8: {
						return gravity.readUnsignedByte();
					} case 16: {
						return gravity.readUnsignedShort();
					} default:
				}
				// Two 4-bit sizes share a byte: even-numbered calls read a new byte and return its
				// high nibble, odd ones return the low nibble of the saved byte, so byte 0x3A
				// yields 3 and then 10.
				var i3 = count;
				count = i3 + 1;
				final var mad = (i3 % 2) == 0;
				if (mad) {
					final var clau = gravity.readUnsignedByte();
					mask = clau;
					i3 = (clau & 0xf0) >> 4;
				} else {
					i3 = mask & 0xf;
				}
				return i3;
			}
			default: {
				final var gravity = (ByteReader) buffer;
				final var tail = this.tail;
				switch (tail) {
					case 8: {
						return gravity.readUnsignedByte();
					} case 16: {
						return gravity.readUnsignedShort();
					} default:
				}
				var i3 = count;
				count = i3 + 1;
				final var mad = (i3 % 2) == 0;
				if (mad) {
					final var clau = gravity.readUnsignedByte();
					mask = clau;
					i3 = (clau & 0xf0) >> 4;
				} else {
					i3 = mask & 0xf;
				}
				return i3;
			}
		}
	}

	@Override
	public final int getSampleCount() {
		switch (mode) {
			case 0:
				return head;
			default:
				return head;
		}
	}

	@Override
	public final int getFixedSampleSize() {
		switch (mode) {
			case 0:
				return -1;
			default:
				return -1;
		}
	}

	public final void enqueue(int i) {
		// When full, capacity doubles and the ring is unrolled so the oldest element lands at
		// index 0; with 16 slots and head 5, slots 5 to 15 are copied first, then 0 to 4. A
		// negative doubled length means the int overflowed.
		if (count == ((int[]) buffer).length) {
			final var newLength = ((int[]) buffer).length << 1;
			if (newLength < 0) {
				throw new IllegalStateException();
			}
			final var clau = new int[newLength];
			final var length = ((int[]) buffer).length - head;
			System.arraycopy(buffer, head, clau, 0, length);
			System.arraycopy(buffer, 0, clau, length, head);
			head = 0;
			// Points tail at the last filled slot so the increment below lands on the first free
			// one.
			tail = count - 1;
			buffer = clau;
			mask = (clau.length - 1);
		}
		tail = ((tail + 1) & mask);
		((int[]) buffer)[tail] = i;
		count ++;
	}

	public final int dequeue() {
		// An empty queue throws instead of returning a sentinel.
		if (count != 0) {
			final var arr = (int[]) buffer;
			final var i = arr[head];
			head = ((head + 1) & mask);
			count --;
			return i;
		}
		throw new NoSuchElementException();
	}

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
		final var target = (View) buffer;
		final var a = insets.impl.getInsets(519);
		// Here head is a base height, and a negative value leaves the height alone; tail, count
		// and mask are base left, top and right padding added to the insets.
		if (head >= 0) {
			final var layoutParams1 = target.getLayoutParams();
			layoutParams1.height = (head + a.top);
			target.setLayoutParams(target.getLayoutParams());
		}

		target.setPadding(tail + a.left, count + a.top, mask + a.right, target.getPaddingBottom());
		return insets;
	}

	public SampleSizeReader(View view, int i, int i1, int i2, int i3) {
		this.mode = 2;
		this.head = i;
		this.buffer = view;
		this.tail = i1;
		this.count = i2;
		this.mask = i3;
	}

	public SampleSizeReader(mp4legacy.LegacyLeafAtom stszAtom) {
		this.mode = 3;
		final var atom = stszAtom.data;
		this.buffer = atom;
		atom.setPosition(12);
		// The field size is the low byte of this word; the upper three bytes are dropped.
		final var i = atom.readUnsignedIntToInt() & 0xff;
		this.tail = i;
		head = atom.readUnsignedIntToInt();
	}

	public SampleSizeReader(app.media.mp4.LeafAtom stszAtom) {
		this.mode = 0;
		final var gravity2 = stszAtom.data;
		this.buffer = gravity2;
		gravity2.setPosition(12);
		final var i = gravity2.readUnsignedIntToInt() & 0xff;
		this.tail = i;
		// count stays zero, so the first 4-bit read fetches a new byte.
		head = gravity2.readUnsignedIntToInt();
	}

	public SampleSizeReader() {
		this.mode = 1;
		this.head = 0;
		this.tail = -1;
		this.count = 0;
		final var clau = new int[16];
		this.buffer = clau;
		// Capacity 16 gives mask 15; with tail at -1 the first enqueue writes slot 0.
		mask = (clau.length - 1);
	}
}
