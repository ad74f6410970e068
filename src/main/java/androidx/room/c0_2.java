package androidx.room;

/**
 * A failure classification from app.ixsatec.ErrorClassifier: the code (b) and whether a rule
 * matched it (a); a is false only for the final CORE_INIT_FAILED / PROBE_FAILED fallback.
 */
public final class c0_2 {
    public final boolean a;
    public final String b;

    public c0_2(String code, boolean known) {
        this.b = code;
        this.a = known;
    }
}
