/*
 * Reads the TreeSet of an IpRangeSet nested inside the given set and returns one CIDR block at a
 * time. When the buffer runs dry, all blocks of the next range are computed at once, sorted by
 * start address, and then taken from the front of the buffer. For that reason hasNext checks both
 * the buffer and the underlying iterator.
 */
package net.ip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Iterates over the ranges of a set, splitting every range that is not a single
 * subnet into subnets.
 */
public final class RangeSplitIterator implements Iterator {

    /**
     * Holds blocks of the current range that have not yet been returned; it is null before the
     * first call.
     */
    public ArrayList pending;
    public final Iterator remaining;

    public RangeSplitIterator(final IpRangeSet set) {
        // Expects set.ranges to be an IpRangeSet whose ranges is a TreeSet; anything else fails
        // with a ClassCastException.
        remaining = ((TreeSet) ((IpRangeSet) set.ranges).ranges).iterator();
    }

    @Override
    public boolean hasNext() {
        return (pending != null && pending.size() > 0) || remaining.hasNext();
    }

    @Override
    public Object next() {
        // Once both sources are exhausted, the TreeSet iterator throws NoSuchElementException
        // here.
        if (pending == null || pending.size() == 0) {
            final IpRange next = (IpRange)remaining.next();
            final byte[] masks = next.BIT_MASKS;
            final ArrayList pending = new ArrayList();
            if (next.prefixLength == null)
            {
                final byte[] start = next.start.clone();
                final byte[] end = next.end.clone();
                int i = 0;
                int j = 0;
                /* find the first bit where start and end differ */
                while (i < start.length && (start[i] & masks[j]) == (end[i] & masks[j])) {
                    if (++j == 8) {
                        ++i;
                        j = 0;
                    }
                }
                // prefix is the first differing bit. i and j then move one bit past it, so the
                // walk below never visits that bit.
                int prefix = i * 8 + j;
                if (++j == 8) {
                    ++i;
                    j = 0;
                }
                boolean startIsSubnet = true;
                boolean endIsSubnet = true;
                boolean startBit = false;
                boolean endBit = true;
                int bits = start.length * 8;
                /* walk the remaining bits from the lowest upwards */
                for (int byteIndex = start.length - 1; byteIndex >= i; --byteIndex) {
                    final int lowest = byteIndex == i ? j : 0;
                    for (int bit = 7; bit >= lowest; --bit) {
                        final byte mask = masks[bit];
                        final boolean startSet = (start[byteIndex] & mask) != 0;
                        if (!startBit && startSet) {
                            pending.add(new IpRange((byte[])start.clone(), bits));
                            startBit = true;
                            startIsSubnet = false;
                        } else if (startBit && !startSet) {
                            start[byteIndex] ^= mask;
                            pending.add(new IpRange((byte[])start.clone(), bits));
                            startBit = true;
                        } else {
                            startBit = startSet;
                        }
                        start[byteIndex] &= ~mask;
                        final boolean endSet = (end[byteIndex] & mask) != 0;
                        if (endBit && !endSet) {
                            pending.add(new IpRange((byte[])end.clone(), bits));
                            endBit = false;
                            endIsSubnet = false;
                        } else if (!endBit && endSet) {
                            end[byteIndex] ^= mask;
                            pending.add(new IpRange((byte[])end.clone(), bits));
                            endBit = false;
                        } else {
                            endBit = endSet;
                        }
                        end[byteIndex] &= ~mask;
                        bits--;
                    }
                }
                if (startIsSubnet && endIsSubnet) {
                    pending.add(new IpRange((byte[])start.clone(), prefix));
                }
                else if (startIsSubnet) {
                    pending.add(new IpRange((byte[])start.clone(), prefix + 1));
                }
                else if (endIsSubnet) {
                    pending.add(new IpRange((byte[])end.clone(), prefix + 1));
                }
            }
            else {
                // A range that is already one subnet passes through unchanged.
                pending.add(next);
            }
            // Sorting by IpRange.compareTo puts the blocks in address order.
            Collections.sort(pending);
            this.pending = pending;
        }
        return pending.remove(0);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
