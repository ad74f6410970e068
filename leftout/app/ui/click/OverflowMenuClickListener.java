// Lines moved out of src/main/java/app/ui/click/OverflowMenuClickListener.java: kind 0 of onClick
// (the popup menu of Material's OverflowLinearLayout, built from its internals), which no app code
// constructs, and the imports it used. Not compiled.

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import popups.AdCallback2;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.overflow.OverflowLinearLayout;
import labels.ServerMatcher;
import java.util.LinkedHashSet;
import menus.MenuBuilder;
import menus.MenuCallback;
import menus.MenuItemImpl;
import menus.MenuPopupHelper;

            /**
             * Kind 0 rebuilds the overflow popup from the layout's current views each time it
             * runs: the payload supplies the menu and popup helper, the menu is refilled, and the
             * popup is then shown.
             */
            case 0:
                OverflowLinearLayout layout = (OverflowLinearLayout) target;
                AdCallback2 adCallback2 = (AdCallback2) payload;
                int i = OverflowLinearLayout.e;
                MenuBuilder menu = (MenuBuilder) adCallback2.menu;
                /**
                 * Clearing first keeps items from earlier opens from piling up, since every run
                 * adds one item per view in layout.d, in that set's insertion order.
                 */
                menu.clear();
                MenuPopupHelper popup = (MenuPopupHelper) adCallback2.popupHelper;
                popup.h = true;
                /**
                 * Icons are switched on through the callback only when the popup has one; with a
                 * null callback this step is skipped.
                 */
                MenuCallback callback = popup.j;
                if (callback != null) {
                    callback.setShowIcons(true);
                }
                for (View view2 : (LinkedHashSet<View>)layout.d) {
                    OverflowLinearLayout.LayoutParams layoutParams = (OverflowLinearLayout.LayoutParams) view2.getLayoutParams();
                    CharSequence title = ServerMatcher.menuTitle(view2, layoutParams.b);
                    MenuItemImpl toolMenuItemImpl = menu.a(0, 0, 0, title);
                    Drawable drawable = layoutParams.a;
                    if (drawable != null) {
                        // The view's drawable is wrapped with iconInset on the left and right and
                        // no top or bottom inset; a view without a drawable gets an item with no
                        // icon.
                        toolMenuItemImpl.setIcon(new InsetDrawable(drawable, this.iconInset, 0, this.iconInset, 0));
                    }
                    // Only a MaterialButton passes on checkable and checked state; other views
                    // keep the item's defaults and pass on just their enabled flag.
                    if (view2 instanceof MaterialButton) {
                        MaterialButton materialButton = (MaterialButton) view2;
                        toolMenuItemImpl.setCheckable(materialButton.k());
                        toolMenuItemImpl.setChecked(materialButton.w);
                    }
                    toolMenuItemImpl.setEnabled(view2.isEnabled());
                    // A MenuItemClickListener built from this view and its item is stored on the
                    // item.
                    toolMenuItemImpl.q = new MenuItemClickListener(view2, toolMenuItemImpl);
                }
                /**
                 * When popup.b() is false, a null popup.f ends in an IllegalStateException;
                 * otherwise d(0, 0, false, false) runs.
                 */
                if (!popup.b()) {
                    if (popup.f == null) {
                        throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                    }
                    popup.d(0, 0, false, false);
                    return;
                }
                return;
