package com.fenrivel.haloswan.helper;

public final class CommonDialog {
    /**
     * Visual style variants for the account confirmation dialog.
     */
    enum Style { NORMAL, DANGER, SUCCESS }
}
