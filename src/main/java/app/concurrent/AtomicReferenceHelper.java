/*
 * Implements the dd.b_2 operations with AtomicReferenceFieldUpdater instances that the caller
 * supplies. There are three compare-and-set methods on an f_2 and two ordered writes on a Waiter.
 * The constructor stores the updaters without checking them, and each method uses one fixed
 * updater, so each updater must be built for the matching field of its target class.
 */
package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import app.concurrent.b_2;
import app.concurrent.f_2;

public final class AtomicReferenceHelper extends dd.b_2 {

  /**
   * Each updater serves one field: threadUpdater and nextUpdater act on a Waiter, and the other
   * three act on an f_2.
   */
  public final AtomicReferenceFieldUpdater threadUpdater;
  public final AtomicReferenceFieldUpdater nextUpdater;
  public final AtomicReferenceFieldUpdater waitersUpdater;
  public final AtomicReferenceFieldUpdater listenersUpdater;
  public final AtomicReferenceFieldUpdater valueUpdater;

  public AtomicReferenceHelper(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater,
                AtomicReferenceFieldUpdater waitersUpdater, AtomicReferenceFieldUpdater listenersUpdater,
                AtomicReferenceFieldUpdater valueUpdater) {
    super(0);
    this.threadUpdater = threadUpdater;
    this.nextUpdater = nextUpdater;
    this.waitersUpdater = waitersUpdater;
    this.listenersUpdater = listenersUpdater;
    this.valueUpdater = valueUpdater;
  }

  @Override
  public final boolean b(f_2 future, b_2 expect, b_2 update) {
    // Retries the swap while the field still reads as expect; once it holds another value, the
    // method returns false without writing.
    do {
      if (listenersUpdater.compareAndSet(future, expect, update)) {
        return true;
      }
    } while (listenersUpdater.get(future) == expect);
    return false;
  }

  @Override
  public final boolean c(f_2 future, Object expect, Object update) {
    do {
      if (valueUpdater.compareAndSet(future, expect, update)) {
        return true;
      }
    } while (valueUpdater.get(future) == expect);
    return false;
  }

  @Override
  public final void C(Waiter waiter, Waiter next) {
    // lazySet makes an ordered write that other threads may see later than they would see a
    // volatile write.
    nextUpdater.lazySet(waiter, next);
  }

  @Override
  public final void D(Waiter waiter, Thread newValue) {
    threadUpdater.lazySet(waiter, newValue);
  }

  @Override
  public final boolean d(f_2 future, Waiter expect, Waiter update) {
    do {
      if (waitersUpdater.compareAndSet(future, expect, update)) {
        return true;
      }
    } while (waitersUpdater.get(future) == expect);
    return false;
  }
}
