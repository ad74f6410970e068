package app.offer.state;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

// The error line of a form: shows one message at a time and scrolls the form to it.
public final class StringPairListener {
    public final View form;
    public final TextView errorView;
    /** Runs each time the error is cleared. */
    public final Runnable onClear;

    public StringPairListener(View form, TextView errorView, Runnable onClear) {
        this.form = form;
        this.errorView = errorView;
        this.onClear = onClear;
    }

    public final void showError(int messageRes) {
        errorView.setText(messageRes);
        errorView.setVisibility(View.VISIBLE);
        if (form instanceof ScrollView) {
            final ScrollView scroll = (ScrollView) form;
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.smoothScrollTo(0, errorView.getTop());
                }
            });
        }
    }

    public final void clearError() {
        errorView.setText(null);
        errorView.setError(null);
        errorView.setVisibility(View.GONE);
        if (onClear != null) {
            onClear.run();
        }
    }
}
