/*
 * Provides the same dd.b_2 operations as AtomicReferenceHelper by locking on the f_2 object. Each
 * compare-and-set reads the future's c, b or d field and writes update only if that field is
 * identical to expect. The two Waiter setters write without a lock.
 */
package app.concurrent;

import app.concurrent.b_2;
import app.concurrent.f_2;

public final class SynchronizedHelper extends dd.b_2 {
  @Override
  public final boolean b(f_2 future, b_2 expect, b_2 update) {
    // The comparison is by reference with ==, not by equals.
    synchronized (future) {
      if (future.c == expect) {
        future.c = update;
      } else {
        return false;
      }
    }
    return true;
  }

  @Override
  public final boolean c(f_2 future, Object expect, Object update) {
    synchronized (future) {
      if (future.b == expect) {
        future.b = update;
      } else {
        return false;
      }
    }
    return true;
  }

  @Override
  public final void C(Waiter waiter, Waiter next) {
    waiter.next = next;
  }

  @Override
  public final void D(Waiter waiter, Thread newValue) {
    waiter.thread = newValue;
  }

  @Override
  public final boolean d(f_2 future, Waiter expect, Waiter update) {
    synchronized (future) {
      if (future.d == expect) {
        future.d = update;
      } else {
        return false;
      }
    }
    return true;
  }

  public SynchronizedHelper() {
    super(0);
  }
}
