package backpress;

import androidx.activity.OnBackPressedCallback;

/**
 * Back-press handling of a screen, chosen by kind. Kind 2, the splash screen, takes the back press
 * and does nothing, so the start-up can't be left half done.
 */
public final class BackPressedCallback extends OnBackPressedCallback {
    public final int kind;

    public BackPressedCallback(boolean enabled, int kind) {
        super(enabled);
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
    }
}
