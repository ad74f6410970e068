/*
 * Holds one MainActivity reference, fixed at construction.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.ui.MainActivity;

public final class MainActivityHolder {
    public final MainActivity activity;

    public MainActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
