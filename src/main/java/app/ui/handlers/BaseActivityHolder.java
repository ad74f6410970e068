/*
 * Holds a BaseActivity and an integer caseId, both set once in the constructor.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.base.BaseActivity;

public final class BaseActivityHolder {
    public final int caseId;
    public final BaseActivity activity;

    public BaseActivityHolder(BaseActivity baseActivity, int i) {
        this.caseId = i;
        this.activity = baseActivity;
    }

    private final void noop() {
    }
}
