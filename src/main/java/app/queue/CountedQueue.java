/*
 * Adds a size count to a disposable ElementQueue.
 */
package app.queue;

import app.disposables.Disposable;

public interface CountedQueue extends Disposable, ElementQueue {
    int size();
}
