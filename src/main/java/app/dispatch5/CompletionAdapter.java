/*
 * Routes a MediaPlayer completion callback to one of three static handlers picked by the kind
 * fixed at construction, casting the stored target to that handler's type and passing it with the
 * player.
 */
package app.dispatch5;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.e1_2;

import com.inmobi.media.tp;
import com.vungle.ads.internal.ui.view.d_2;

public final class CompletionAdapter implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final Object target;

    public CompletionAdapter(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        switch (this.kind) {
            case 0:
                e1_2.a((e1_2) this.target, player);
                return;
            case 1:
                d_2.b((d_2) this.target, player);
                return;
            // Any kind other than 0 or 1, negatives included, lands here, so the target must then
            // be a tp or the cast throws ClassCastException.
            default:
                tp.a((tp) this.target, player);
                return;
        }
    }
}
