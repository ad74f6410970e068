/*
 * Static helpers that fill platform gaps for views. One adjusts a TextView's line spacing so that
 * each line reaches a requested height. The other returns the system-overlay insets type mask, or
 * 0 where the platform lacks it.
 */
package com.fenrivel.haloswan.ui.compat;

import android.os.Build;
import android.util.TypedValue;
import android.view.WindowInsets;
import android.widget.TextView;

import androidx.annotation.Keep;

@Keep
public final class PlatformUiFallback {
    private PlatformUiFallback() {
    }

    public static void setLineHeight(TextView textView, int unit, float value) {
        if (value < 0f || Float.isNaN(value) || Float.isInfinite(value)) {
            throw new IllegalArgumentException("Invalid line height");
        }
        int targetHeight = Math.round(TypedValue.applyDimension(
                unit,
                value,
                textView.getResources().getDisplayMetrics()));
        int currentHeight = textView.getPaint().getFontMetricsInt(null);
        if (targetHeight != currentHeight) {
            // The extra spacing is the target height minus the font's natural line height. For
            // example, a 24px target over a 20px font adds 4px, and a negative difference tightens
            // the lines.
            textView.setLineSpacing(targetHeight - currentHeight, 1f);
        }
    }

    public static int systemOverlays() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return 0;
        }
        try {
            return WindowInsets.Type.systemOverlays();
        } catch (NoSuchMethodError ignored) {
            return 0;
        }
    }
}
