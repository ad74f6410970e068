/*
 * Adapts the generic five-argument render callback to y7_2.a by casting the second to fifth
 * arguments to their expected types and passing the context through unchanged.
 */
package app.dispatch5;

import android.content.Context;

import com.chartboost.sdk.impl.y7_2;

import execution.TaskExecutor;
import fetch.Fetcher;
import functions.RenderInterface;
import lifecycle.Disposer;
import player.Presenter;

public final class FiveArgInvoker implements RenderInterface {
    @Override
    public final Object render(Context context, Object arg2, Object arg3, Object arg4, Object arg5) {
        // The casts run in argument order, so a mismatched type at any position throws
        // ClassCastException before y7_2.a is reached.
        Presenter presenter= (Presenter)arg2;
        Fetcher fetcher= (Fetcher)arg3;
        Disposer disposer= (Disposer)arg4;
        TaskExecutor executor= (TaskExecutor)arg5;
        return y7_2.a(context, presenter, fetcher, disposer, executor);
    }
}
