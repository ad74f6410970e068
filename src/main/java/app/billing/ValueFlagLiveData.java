package app.billing;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * valueSet becomes true on the first k call and is never reset.
 */
public final class ValueFlagLiveData extends androidx.lifecycle.d0_2 {
    public final AtomicBoolean valueSet = new AtomicBoolean(false);

    @Override
    public final void k(Object value) {
        // Set before delegating, so the flag is already true while super.k runs.
        this.valueSet.set(true);
        super.k(value);
    }

    @Override
    public final void e(androidx.lifecycle.u_2 owner, androidx.lifecycle.e0_2 observer) {
        throw null;
    }
}
