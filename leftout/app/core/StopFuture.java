// Lines moved out of src/main/java/app/core/StopFuture.java: the no-argument role, a list of
// AppCompat view animators (androidx.appcompat.widget.z2, t0.v0_2) driven through pause and resume,
// that no app code constructs. Not compiled.

import android.view.View;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.z2;

import t0.v0_2;

    /**
     * A duration of -1 makes resume() leave each animator's own duration alone, because it
     * forwards only values of zero or more; callbacks starts empty, so pause and resume do nothing
     * until animators are added.
     */
    public StopFuture() {
        duration = -1L;
        result = new z2(this);
        callbacks = new ArrayList();
    }

    /**
     * Does nothing unless running is set; calls b() on every animator in list order, then clears
     * running so a second pause() returns at once.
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

    public void resume() {
        if (!this.running) {
            ArrayList list = this.callbacks;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                v0_2 animator = (v0_2) list.get(i);
                long length = this.duration;
                if (length >= 0) {
                    animator.c(length);
                }

                if (this.owner != null) {
                    View target = (View) animator.a.get();
                    if (target != null) {
                        target.animate().setInterpolator((Interpolator) this.owner);
                    }
                }

                // The z2 built in the constructor is handed to each animator only while latch is
                // set, and owner, when set, becomes the interpolator of each view the animator
                // still references.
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
