package app.dispatch3;

import android.view.ViewTreeObserver;

import app.location.ServerListAdapter;

/**
 * Kind 2: the server list has been laid out at its restored scroll position, so the adapter drops
 * the anchor (and this listener) and the next rebuild takes a fresh one.
 */
public final class PreDrawDispatcher implements ViewTreeObserver.OnPreDrawListener {
    public final Object target;
    public final int kind;

    public PreDrawDispatcher(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public boolean onPreDraw() {
        ((ServerListAdapter) target).clearPreDrawListener();
        return true;
    }
}
