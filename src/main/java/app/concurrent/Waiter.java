/*
 * Linked node holding a thread and the next node; SENTINEL is created with both fields left null.
 */
package app.concurrent;

import app.concurrent.f_2;

public final class Waiter {
  public static final Waiter SENTINEL = new Waiter(0);

  public Waiter() {
    f_2.g.D(this, Thread.currentThread());
  }

  /** Constructor for the {@link #SENTINEL} sentinel. */
  public Waiter(int unused) {}

  public volatile Thread thread;
  public volatile Waiter next;
}
