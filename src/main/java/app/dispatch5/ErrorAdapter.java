/*
 * Forwards MediaPlayer error callbacks to e1_2.b for kind 0 or d_2.b otherwise, passing the player
 * and both error codes and returning the handler's boolean, which MediaPlayer takes as whether the
 * error was handled.
 */
package app.dispatch5;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.e1_2;
import com.vungle.ads.internal.ui.view.d_2;

public final class ErrorAdapter implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final Object target;

    public ErrorAdapter(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        switch (this.kind) {
            case 0:
                return e1_2.b((e1_2) this.target, player, what, extra);
            default:
                return d_2.b((d_2) this.target, player, what, extra);
        }
    }
}
