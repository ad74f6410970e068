package androidx.appcompat.app;

/**
 * The outcome of entering the native sign-in's bootstrap gate: the attempt id (a) and whether this
 * call opened the gate and so runs the bootstrap (b).
 */
public final class n0_2 {
    public final long a;
    public final boolean b;

    public n0_2(long attemptId, boolean opened) {
        this.a = attemptId;
        this.b = opened;
    }
}
