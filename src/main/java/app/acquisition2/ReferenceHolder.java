/*
 * Wraps one AtomicReference used as a compare-and-set slot. Both switch branches build the same
 * empty reference, so kind does not change the result.
 */
package app.acquisition2;

import java.util.concurrent.atomic.AtomicReference;

public final class ReferenceHolder {
    public final AtomicReference ref;

    public ReferenceHolder(int kind) {
        switch (kind) {
            case 1:
                this.ref = new AtomicReference();
                break;
            default:
                this.ref = new AtomicReference();
                break;
        }
    }
}
