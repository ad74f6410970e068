/*
 * Reads the bottom rounded corners from WindowInsets; positions 2 and 3 are
 * RoundedCorner.POSITION_BOTTOM_RIGHT and POSITION_BOTTOM_LEFT.
 */
package app.ui.handlers;

import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class WindowCornerUtils {
    public static RoundedCorner getBottomRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(2);
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(3);
    }
}
