/*
 * A NestedScrollView that, whenever its height changes, posts a TaskDispatcher built from itself
 * and 26 to its own message queue.
 */
package app.server;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import app.dispatch5.TaskDispatcher;

/** 对话框内容的滚动容器：高度变化后投递一次任务。 */
public final class PanelScrollView extends NestedScrollView {
    public PanelScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Width-only changes post nothing; posting defers the task until after the current layout
        // pass.
        if (height == oldHeight) return;
        post(new TaskDispatcher(this, 26));
    }
}
