package app.billing;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * valueSet becomes true on the first setValue call and is never reset.
 */
public final class ValueFlagLiveData extends MutableLiveData {
    public final AtomicBoolean valueSet = new AtomicBoolean(false);

    @Override
    public final void setValue(Object value) {
        // Set before delegating, so the flag is already true while super.setValue runs.
        this.valueSet.set(true);
        super.setValue(value);
    }

    @Override
    public final void observe(LifecycleOwner owner, Observer observer) {
        throw null;
    }
}
