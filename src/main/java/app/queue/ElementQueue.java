/*
 * Declares a minimal queue contract of offer, poll, clear and an emptiness check.
 */
package app.queue;

public interface ElementQueue {
    void clear();

    boolean isEmpty();

    boolean offer(Object element);

    Object poll();
}
