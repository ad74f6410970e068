package app.support;

/**
 * The sources HomeOfferRepository is built with, chosen by kind: 11 the session identity
 * (Identity.fromSession), 12 the wall clock (System.currentTimeMillis). The repository reads both
 * directly and only checks that its sources are set.
 */
public final class Cancellable {
    public final int kind;

    public Cancellable(int kind) {
        this.kind = kind;
    }
}
