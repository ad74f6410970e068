/*
 * Makes an AlertDialog's parentPanel scrollable the first time its window is attached. The panel's
 * children move, in order, into a vertical LinearLayout inside a PanelScrollView, which then takes
 * the panel's place, index, layout params and id in its parent.
 */
package app.server;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.haloswan.R;

/** 首次挂载时把 parentPanel 的子视图移入可滚动的 PanelScrollView，并用它替换原面板。 */
public final class DialogPanelAttachListener implements View.OnAttachStateChangeListener {

    public boolean attached;
    public final AlertDialog dialog;

    public DialogPanelAttachListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        // The flag limits the swap to one run even if the decor view is attached again; after the
        // first swap, parentPanel already names the scroll view.
        if (attached) return;
        attached = true;
        ViewGroup panel = (ViewGroup) dialog.findViewById(R.id.parentPanel);
        if (panel == null || !(panel.getParent() instanceof ViewGroup)) return;

        ViewGroup parent = (ViewGroup) panel.getParent();
        int index = parent.indexOfChild(panel);
        ViewGroup.LayoutParams params = panel.getLayoutParams();

        LinearLayout content = new LinearLayout(dialog.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(panel.getPaddingLeft(), panel.getPaddingTop(),
                panel.getPaddingRight(), panel.getPaddingBottom());
        while (panel.getChildCount() > 0) {
            View child = panel.getChildAt(0);
            // A view can have only one parent, so each child is removed before it is added; taking
            // index 0 every time keeps the original order.
            panel.removeViewAt(0);
            content.addView(child);
        }

        PanelScrollView scrollView =
                new PanelScrollView(dialog.getContext(), null);
        // Reusing the id lets later lookups of parentPanel find the scroll view, and the copied
        // padding keeps the content's insets unchanged.
        scrollView.setId(R.id.parentPanel);
        scrollView.setClipToPadding(false);
        scrollView.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        parent.removeViewAt(index);
        parent.addView(scrollView, index, params);
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
    }
}
