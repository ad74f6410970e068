/*
 * Provides a base for read-only lists: every mutating method throws UnsupportedOperationException,
 * and every query runs over iterator. equals and hashCode follow the java.util.List rules, so an
 * instance compares equal to any List holding the same elements in the same order. Iterators are
 * ReadOnlyIterator and ReadOnlyListIterator, and subList returns a RangeList over this list.
 */
package app.collect

import app.iteration.ReadOnlyIterator

abstract class AbstractReadOnlyList : ReadOnlyCollectionBase(), MutableList<Any?> {

    final override fun add(index: Int, element: Any?) {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    final override fun addAll(index: Int, elements: Collection<Any?>): Boolean {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    /**
     * Sizes are compared first, so the paired iteration that follows never runs past the end of
     * the other list.
     */
    final override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is List<*>) {
            return false
        }

        if (this.size != other.size) {
            return false
        }
        val otherIterator = other.iterator()
        val iterator = iterator()
        while (iterator.hasNext()) {
            if (iterator.next() != otherIterator.next()) {
                return false
            }
        }
        return true
    }

    final override fun hashCode(): Int {
        // Starts at 1 and folds with factor 31, with 0 for null elements; for example, [1, 2]
        // gives (1*31+1)*31+2 = 994.
        return this.fold(1) { hashCode, element -> hashCode * 31 + (element?.hashCode() ?: 0) }
    }

    /**
     * A linear scan from the front, comparing with ==, so null elements match a null argument.
     */
    override fun indexOf(element: Any?): Int {
        var index = 0
        for (item in this) {
            if (item == element) {
                return index
            }
            index++
        }
        return -1
    }

    final override fun iterator(): MutableIterator<Any?> {
        return ReadOnlyIterator(this, 4)
    }

    override fun lastIndexOf(element: Any?): Int {
        val iterator = listIterator(size)
        while (iterator.hasPrevious()) {
            if (iterator.previous() == element) {
                // After previous() returns the element at index i, nextIndex() is i, so this
                // returns that element's index.
                return iterator.nextIndex()
            }
        }
        return -1
    }

    final override fun listIterator(): MutableListIterator<Any?> {
        return ReadOnlyListIterator(this, 0)
    }

    final override fun listIterator(index: Int): MutableListIterator<Any?> {
        return ReadOnlyListIterator(this, index)
    }

    final override fun removeAt(index: Int): Any? {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    final override fun set(index: Int, element: Any?): Any? {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<Any?> {
        return RangeList(this, fromIndex, toIndex)
    }

    /**
     * The Int argument is ignored; this behaves exactly like the no-argument constructor.
     */
    constructor(@Suppress("UNUSED_PARAMETER") i: Int) : this()
}
