/*
 * Keeps a collection of IpRange values and edits it in place. addRange folds a new range into any
 * stored ranges it overlaps or touches, and subtract cuts other ranges out, splitting where
 * needed. Both operations, as well as the mode-1 iterator and toString, treat ranges as a TreeSet
 * ordered by IpRange.compareTo. Mode 0 instead hands the set to RangeSplitIterator, which yields
 * CIDR blocks.
 */
package net.ip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public final class IpRangeSet implements Iterable {

    /**
     * 0 iterates through RangeSplitIterator, 1 treats ranges as a TreeSet, and any other value
     * treats it as an ArrayList.
     */
    public final int mode;
    /**
     * In mode 0 this must hold another IpRangeSet, because RangeSplitIterator casts it to one.
     */
    public final Iterable ranges;

    public IpRangeSet() {
        mode = 1;
        ranges = new TreeSet();
    }

    public IpRangeSet(final Iterable ranges, final int mode) {
        this.mode = mode;
        this.ranges = ranges;
    }

    /**
     * Adds a range, merging it with every overlapping or adjacent range already in the set.
     */
    public void addRange(IpRange range) {
        final TreeSet aSetRanges = (TreeSet)ranges;
        // contains goes through compareTo, so only a range with exactly the same bounds is skipped
        // here.
        if (aSetRanges.contains(range)) {
            return;
        }
        boolean again = true;
        // Each merge restarts the scan, because the grown range may now reach neighbours already
        // passed and the iterator has just removed an element.
        while (again) {
            again = false;
            final Iterator sub = aSetRanges.iterator();
            while (sub.hasNext()) {
                IpRange other = (IpRange)sub.next();
                if (IpRange.compareAddresses(other.end, range.start) < 0 || (IpRange.compareAddresses(range.end, other.start) < 0)) {
                    if (IpRange.compareAddresses(other.end, range.start) < 0) {
                        final byte[] end = other.end.clone();
                        IpRange.increment(end);
                        if (IpRange.compareAddresses(end, range.start) != 0) {
                            other = null;
                        }
                    }
                    else {
                        final byte[] start = other.start.clone();
                        IpRange.decrement(start);
                        if (IpRange.compareAddresses(start, range.end) != 0) {
                            other = null;
                        }
                    }
                    if (other != null) {
                        /* adjacent ranges are merged */
                        other = new IpRange(
                                IpRange.compareAddresses(other.start, range.start) < 0 ? other.start : range.start,
                                IpRange.compareAddresses(other.end, range.end) > 0 ? other.end : range.end);
                    }
                } else if (!other.encloses(range)) {
                    // Otherwise the candidate is whichever range encloses the other, or else the
                    // span from the lower start to the higher end.
                    if (range.encloses(other)) {
                        other = range;
                    } else {
                        other = new IpRange(
                                IpRange.compareAddresses(other.start, range.start) < 0 ? other.start : range.start,
                                IpRange.compareAddresses(other.end, range.end) > 0 ? other.end : range.end);
                    }
                }
                // A non-null other is the merged candidate: it replaces the stored range and is
                // carried into the next pass.
                if (other != null) {
                    sub.remove();
                    range = other;
                    again = true;
                    break;
                }
            }
        }
        aSetRanges.add(range);
    }

    /**
     * Removes every range of the given set from this set, splitting ranges where needed.
     */
    public void subtract(final IpRangeSet exclude) {
        final TreeSet aSetRanges = (TreeSet)ranges;
        // Subtracting a set from itself leaves nothing. Clearing directly also avoids changing the
        // TreeSet that the loop below would be iterating.
        if (exclude == this) {
            aSetRanges.clear();
            return;
        }
        for (final IpRange range : (TreeSet<IpRange>)exclude.ranges) {
            // New pieces are buffered and added only after the inner scan, so the TreeSet changes
            // under its iterator only through sub.remove.
            final ArrayList pending = new ArrayList();
            final Iterator sub = aSetRanges.iterator();
            while (sub.hasNext()) {
                final IpRange other = (IpRange)sub.next();

                final ArrayList chunks = new ArrayList();
                // chunks ends up empty when the excluded range covers other, holds other itself
                // when the two do not meet, or holds the leftover pieces.
                if (IpRange.compareAddresses(other.end, range.start) < 0 || (IpRange.compareAddresses(range.end, other.start) < 0)) {
                    chunks.add(other);
                } else if (!range.encloses(other)) {
                    if (IpRange.compareAddresses(other.start, range.start) < 0 && (IpRange.compareAddresses(range.end, other.end) < 0)) {
                        byte[] end = range.start.clone();
                        IpRange.decrement(end);
                        chunks.add(new IpRange(other.start, end));

                        byte[] start = range.end.clone();
                        IpRange.increment(start);
                        chunks.add(new IpRange(start, other.end));
                    } else {
                        final byte[] start;
                        if (IpRange.compareAddresses(other.start, range.start) < 0) {
                            start = other.start;
                        } else {
                            start = range.end.clone();
                            IpRange.increment(start);
                        }
                        final byte[] end;
                        if (IpRange.compareAddresses(other.end, range.end) > 0) {
                            end = other.end;
                        } else {
                            end = range.start.clone();
                            IpRange.decrement(end);
                        }
                        chunks.add(new IpRange(start, end));
                    }
                }
                if (chunks.size() == 0) {
                    sub.remove();
                } else if (!((IpRange)chunks.get(0)).equals(other)) {
                    sub.remove();
                    pending.addAll(chunks);
                }
            }
            aSetRanges.addAll(pending);
        }

    }

    @Override
    public Iterator iterator() {
        switch (mode) {
            case 0:
                return new RangeSplitIterator(this);
            case 1:
                return ((TreeSet)ranges).iterator();
            default:
                return ((ArrayList)ranges).iterator();
        }
    }

    @Override
    public String toString() {
        switch (mode) {
            case 1: {
                final StringBuilder strBuilder = new StringBuilder();
                for (final IpRange range : (TreeSet<IpRange>)ranges) {
                    if (strBuilder.length() > 0) {
                        strBuilder.append(" ");
                    }
                    strBuilder.append(range.toString());
                }
                return strBuilder.toString();
            }
            default:
                // Modes other than 1 fall back to Object.toString.
                return super.toString();
        }
    }
}
