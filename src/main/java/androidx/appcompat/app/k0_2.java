package androidx.appcompat.app;

/**
 * A small app record under a shortened name; kind picks its role. Kind 6 is the answer of a
 * checkout submission (CheckoutJournal.submit): d holds the CheckoutSubmissionOutcome and c whether
 * that outcome is durably recorded in the journal.
 */
public final class k0_2 {
    public final int kind;
    public Object d;
    public boolean c;

    public k0_2(Object d, boolean c, int kind) {
        this.kind = kind;
        this.d = d;
        this.c = c;
    }

    /**
     * Kind 7 is one attempt of an acquisition run (AcquisitionController.currentAttempt): c is set
     * once the attempt is over, so callbacks still holding it stop acting.
     */
    public k0_2(byte unused, int kind) {
        this.kind = kind;
    }
}
