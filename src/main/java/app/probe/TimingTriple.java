/*
 * Immutable holder for three long values named first, second and third.
 */
package app.probe;

public final class TimingTriple {
  public final long first;
  public final long second;
  public final long third;

  public TimingTriple(long first, long second, long third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
