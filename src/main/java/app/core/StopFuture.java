package app.core;

import android.app.Service;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.z2;

import com.belvetec.ang.handler.VpnCoreStopTask$Result;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import t0.v0_2;

/**
 * Used in two ways. The no-argument constructor drives a list of v0_2 animators through pause and
 * resume. The other constructor holds a one-shot stop result with a latch and callbacks.
 */
public final class StopFuture {
    public Object latch;
    public final ArrayList callbacks;
    public Object result;
    public Object owner;
    public long duration;
    public boolean running;

    public StopFuture() {
        duration = -1L;
        result = new z2(this);
        callbacks = new ArrayList();
    }

    public StopFuture(long duration, Service service, boolean running) {
        latch = new CountDownLatch(1);
        callbacks = new ArrayList();
        // STOPPING marks "not yet completed"; complete() replaces it only once.
        result = VpnCoreStopTask$Result.STOPPING;
        this.duration = duration;
        owner = service;
        this.running = running;
    }

    /**
     * Does nothing when not running. Otherwise it calls b() on each animator, then marks the list
     * as stopped.
     */
    public void pause() {
        if (!this.running) return;
        ArrayList list = this.callbacks;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ((v0_2) list.get(i)).b();
        }
        this.running = false;
    }

    public void complete(VpnCoreStopTask$Result result) {
        // STOPPING is refused because it is the "not completed" marker; accepting it would let a
        // later call complete again.
        if (result == VpnCoreStopTask$Result.STOPPING) throw new IllegalArgumentException("Not a terminal result");
        ArrayList pending;
        synchronized (this) {
            // Only the first terminal result is kept; later calls return without effect.
            if (this.result != VpnCoreStopTask$Result.STOPPING) {
                return;
            }
            this.result = result;
            ArrayList list = this.callbacks;
            // The callbacks are copied and cleared under the lock, so each one runs once even if
            // complete races.
            pending = new ArrayList(list);
            list.clear();
        }
        // Waiters and callbacks are released outside the lock.
        ((CountDownLatch) this.latch).countDown();
        int size = pending.size();
        for (int i = 0; i < size; i++) {
            // A throwing callback does not stop the remaining ones.
            try {
                ((Consumer) pending.get(i)).accept(result);
            } catch (Throwable e) {
            }
        }
    }

    public synchronized boolean isRunning() {
        return this.running;
    }

    public void resume() {
        if (!this.running) {
            ArrayList list = this.callbacks;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                v0_2 animator = (v0_2) list.get(i);
                long length = this.duration;
                // A negative duration (the -1 default) leaves each animator's own duration
                // untouched.
                if (length >= 0) {
                    animator.c(length);
                }

                if (this.owner != null) {
                    View target = (View) animator.a.get();
                    if (target != null) {
                        target.animate().setInterpolator((Interpolator) this.owner);
                    }
                }

                if (this.latch != null) {
                    animator.d((z2) this.result);
                }

                View view = (View) animator.a.get();
                if (view != null) {
                    view.animate().start();
                }
            }
            this.running = true;
        }
    }
}
