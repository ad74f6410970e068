/*
 * Inflates a footer view from a layout chosen by the type fixed at construction. The adapter makes
 * one factory per footer status, sets backgroundColor right after construction, and calls
 * createView on every footer bind, so each call returns a newly inflated view.
 */
package recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenrivel.haloswan.R;

public final class FooterViewFactory {
    public final Context context;
    public final int type;
    /**
     * Mutable so the caller can set it after construction. It is read on every createView, so a
     * change affects only views created afterwards.
     */
    public int backgroundColor;

    public FooterViewFactory(Context context, int type) {
        this.type = type;
        this.backgroundColor = 0;
        this.context = context;
    }

    public final View createView() {
        Context context = this.context;
        // Only types 0, 2 and 3 apply backgroundColor. It is a color resource id resolved through
        // ContextCompat.getColor, and 0 keeps the layout's own background.
        switch (this.type) {
            case 0:
                // Inflated with a null root, so the layout root's own layout params are not kept,
                // and the view gets default params from the FrameLayout it is later added to.
                View footView2 = LayoutInflater.from(context).inflate(R.layout.layout_recycler_end, null, false);
                int i = this.backgroundColor;
                if (i != 0) {
                    footView2.setBackgroundColor(ContextCompat.getColor(context, i));
                }
                return footView2;
            case 1:
                return LayoutInflater.from(context).inflate(R.layout.layout_recycler_foot_loading_default, null, false);
            case 2:
                View footView3 = LayoutInflater.from(context).inflate(R.layout.layout_recycler_foot_loading_finish, null, false);
                int i2 = this.backgroundColor;
                if (i2 != 0) {
                    footView3.setBackgroundColor(ContextCompat.getColor(context, i2));
                }
                return footView3;
            case 3:
                View footView4 = LayoutInflater.from(context).inflate(R.layout.layout_recycler_foot_loading_more, null, false);
                int i3 = this.backgroundColor;
                if (i3 != 0) {
                    footView4.setBackgroundColor(ContextCompat.getColor(context, i3));
                }
                return footView4;
            // Every other type lands here, including 4, which the adapter passes for one footer
            // status. backgroundColor is not applied on this path.
            default:
                return LayoutInflater.from(context).inflate(R.layout.layout_recycler_end_empty, null, false);
        }
    }
}
