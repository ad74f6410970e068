package app.offer.state;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-shot task of the main screen: start() runs callback on the main looper after retryDelay
 * milliseconds (at once when retryDelay is not positive). A new start() replaces a pending run.
 */
public final class OfferStateTask {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long retryDelay;
    public Runnable callback;

    public void start() {
        if (callback == null) return;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(callback, Math.max(0L, retryDelay));
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
