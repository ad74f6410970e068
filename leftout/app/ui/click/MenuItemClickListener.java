/*
 * Clicking the menu item clicks the stored view and flips the stored item's checked state when it
 * is checkable. It returns true, so the click counts as handled.
 */
package app.ui.click;

import android.view.MenuItem;
import android.view.View;

import com.google.android.material.overflow.OverflowLinearLayout;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final View view;
    public final MenuItem menuItem;

    public MenuItemClickListener(View view, MenuItem menuItem) {
        this.view = view;
        this.menuItem = menuItem;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int i = OverflowLinearLayout.e;
        view.performClick();
        // The stored item is the one toggled; the item argument is ignored.
        MenuItem menuItem = this.menuItem;
        if (menuItem.isCheckable()) {
            menuItem.setChecked(!menuItem.isChecked());
        }
        return true;
    }
}
