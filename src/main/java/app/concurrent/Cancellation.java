/*
 * Immutable pair of a cancelled flag and an optional cause; the two shared instances carry no
 * cause and are left null when f_2.e is true.
 */
package app.concurrent;

import app.concurrent.f_2;

public final class Cancellation {

  public static Cancellation NOT_CANCELLED = f_2.e ? null : new Cancellation(false, null);
  public static Cancellation CANCELLED = f_2.e ? null : new Cancellation(true, null);
  public final boolean cancelled;
  public final Throwable cause;

  public Cancellation(boolean cancelled, Throwable cause) {
    this.cancelled = cancelled;
    this.cause = cause;
  }
}
