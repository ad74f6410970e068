/*
 * Sends MediaPlayer prepared events to one of two kinds of target, and the kind code decides how
 * the stored object is cast and called.
 */
package app.dispatch5;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.e1_2;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final int kind;
    public final Object target;

    public PreparedListener(Object obj, int executor) {
        this.kind = executor;
        this.target = obj;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // Kind 0 needs an e1_2 target, and any other kind needs a view d_2; a mismatch fails at
        // the cast.
        switch (this.kind) {
            case 0:
                ((e1_2) this.target).a(mediaPlayer);
                return;
            default:
                com.vungle.ads.internal.ui.view.d_2.a((com.vungle.ads.internal.ui.view.d_2) this.target, mediaPlayer);
                return;
        }
    }
}
