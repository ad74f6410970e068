/*
 * Holds a pending start state, end state, progress and velocity for a MotionLayout, and applies
 * them in one call to a(). Each field starts unset, as -1 or NaN, and callers fill only the ones
 * they need. a() applies the states first and then the progress and velocity, and it clears all
 * four fields only when a velocity was set. While the layout is not attached to a window, the
 * values are copied into the layout's E0 holder rather than applied. When there is no current
 * state, the state path creates a q_2 for each child and records that child's present geometry and
 * view attributes on it.
 */
package androidx.constraintlayout.motion.widget;

import android.util.SparseArray;
import android.view.View;

import androidx.constraintlayout.widget.t_2;
import androidx.constraintlayout.widget.u_2;

import b0.a0_2;
import b0.o_2;
import b0.q_2;
import b0.v_2;
import b0.y_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class a_2 {
    /**
     * The layout whose state, progress and controller map this object reads and writes; the
     * constructor sets it once.
     */
    public final MotionLayout e;
    /**
     * Start state id, or -1 when unset; when set, a() calls setState or R with it instead of
     * resolving a target.
     */
    public int c = -1;
    /**
     * End state id, or -1; when there is no start state, a() treats it as the target to reach.
     */
    public int d = -1;
    /**
     * Progress passed to setProgress; NaN means no progress was requested.
     */
    public float a = Float.NaN;
    /**
     * Velocity copied into motionLayout.D, and its sign decides whether n is called with 1 or 0;
     * NaN means none, and then only the progress is applied.
     */
    public float b = Float.NaN;

    public a_2(MotionLayout motionLayout) {
        this.e = motionLayout;
    }

    /**
     * States are applied before progress and velocity. With both ids at -1 and both floats NaN,
     * the method returns without touching the layout.
     */
    public final void a() {
        int startState = this.c;
        MotionLayout motionLayout = this.e;
        // Either id being set is enough to enter the state branch, and SETUP is set at the end of
        // that branch on every path, attached or not.
        if (startState != -1 || this.d != -1) {
            if (startState == -1) {
                int targetState = this.d;
                // Detached: only the target id is recorded in the layout's E0 holder, which is
                // created if needed, and no state is resolved.
                if (!motionLayout.isAttachedToWindow()) {
                    if (motionLayout.E0 == null) {
                        motionLayout.E0 = new a_2(motionLayout);
                    }
                    motionLayout.E0.d = targetState;
                } else {
                    v_2 model = motionLayout.J0;
                    HashMap controllers = motionLayout.K;
                    b_2 scene = motionLayout.A;
                    if (scene != null) {
                        androidx.constraintlayout.widget.v_2 stateSet = scene.b;
                        if (stateSet != null) {
                            // optimizationLevel starts as motionLayout.F, the value also used as
                            // the current state below, and ends as the resolved state id.
                            int optimizationLevel = motionLayout.F;
                            // Both dimensions passed to variant matching are -1 here, so the
                            // dimension test below is false and only the default-state branch can
                            // decide.
                            float optimizationLevel2 = -1;
                            SparseArray sparseArray = (SparseArray) stateSet.d;
                            // Looks up the entry for the requested id in the state set's
                            // SparseArray; a missing entry leaves the target unchanged.
                            t_2 stateEntry = (t_2) sparseArray.get(targetState);
                            // Leaving this block early keeps the current state as the resolved one.
                            resolved:
                            {
                                if (stateEntry == null) {
                                    optimizationLevel = targetState;
                                } else {
                                    ArrayList variants = stateEntry.b;
                                    int defaultState = stateEntry.c;
                                    if (optimizationLevel2 != -1.0f && optimizationLevel2 != -1.0f) {
                                        Object match = null;
                                        Iterator iterator = variants.iterator();
                                        while (true) {
                                            if (!iterator.hasNext()) {
                                                break;
                                            } else {
                                                u_2 variant = (u_2) iterator.next();
                                                if (variant.a(optimizationLevel2, optimizationLevel2)) {
                                                    if (optimizationLevel == variant.e) {
                                                        break resolved;
                                                    }
                                                    match = variant;
                                                }
                                            }
                                        }
                                        if (match != null) {
                                            optimizationLevel = ((u_2) match).e;
                                        } else {
                                            optimizationLevel = defaultState;
                                        }
                                    } else if (defaultState != optimizationLevel) {
                                        Iterator iterator = variants.iterator();
                                        while (iterator.hasNext()) {
                                            if (optimizationLevel == ((u_2) iterator.next()).e) {
                                                break resolved;
                                            }
                                        }
                                        optimizationLevel = defaultState;
                                    }
                                }
                            }
                            // -1 from resolution means no usable id, so the requested target
                            // stays.
                            if (optimizationLevel != -1) {
                                targetState = optimizationLevel;
                            }
                        }
                    }
                    int currentState = motionLayout.F;
                    // Asking for the state already held does nothing here beyond the SETUP state
                    // set afterwards.
                    if (currentState != targetState) {
                        // If the target equals E, n is called with 0; if it equals G, n is called
                        // with 1; neither case rebuilds anything.
                        if (motionLayout.E == targetState) {
                            motionLayout.n(0.0f);
                        } else if (motionLayout.G == targetState) {
                            motionLayout.n(1.0f);
                        } else {
                            // For a new target, G takes it before either branch runs, and the
                            // branch depends on whether there is a current state.
                            motionLayout.G = targetState;
                            // With a current state, R gets the current and target ids, then n(1)
                            // is called, O is reset to 0 and T() runs.
                            if (currentState != -1) {
                                motionLayout.R(currentState, targetState);
                                motionLayout.n(1.0f);
                                motionLayout.O = 0.0f;
                                motionLayout.T();
                            } else {
                                // Without a current state, the timing fields are reset and both
                                // stamps come from getNanoTime. M gets the scene's c() divided by
                                // 1000, so 400 gives 0.4, E becomes -1, and the scene gets o(-1,
                                // G).
                                motionLayout.W = false;
                                motionLayout.Q = 1.0f;
                                motionLayout.N = 0.0f;
                                motionLayout.O = 0.0f;
                                motionLayout.P = motionLayout.getNanoTime();
                                motionLayout.L = motionLayout.getNanoTime();
                                motionLayout.R = false;
                                motionLayout.B = null;
                                motionLayout.M = motionLayout.A.c() / 1000.0f;
                                motionLayout.E = -1;
                                motionLayout.A.o(-1, motionLayout.G);
                                SparseArray byId = new SparseArray();
                                int childCount = motionLayout.getChildCount();
                                // The shared controller map is cleared and refilled with a fresh
                                // q_2 for each child, keyed by the child view.
                                controllers.clear();
                                for (int index = 0; index < childCount; index++) {
                                    View childAt = motionLayout.getChildAt(index);
                                    controllers.put(childAt, new q_2(childAt));
                                    byId.put(childAt.getId(), (q_2) controllers.get(childAt));
                                }
                                motionLayout.S = true;
                                model.e(null, motionLayout.A.b(targetState));
                                motionLayout.Q();
                                model.a();
                                int childCount2 = motionLayout.getChildCount();
                                for (int index = 0; index < childCount2; index++) {
                                    View child = motionLayout.getChildAt(index);
                                    q_2 controller = (q_2) controllers.get(child);
                                    if (controller != null) {
                                        // Each controller's f receives the child's current bounds
                                        // with d and e zeroed, and h receives its visibility and
                                        // transform values, so the child's present appearance is
                                        // on record before setup.
                                        y_2 start = controller.f;
                                        start.d = 0.0f;
                                        start.e = 0.0f;
                                        start.d(child.getX(), child.getY(), child.getWidth(), child.getHeight());
                                        o_2 attributes = controller.h;
                                        attributes.getClass();
                                        child.getX();
                                        child.getY();
                                        child.getWidth();
                                        child.getHeight();
                                        attributes.d = child.getVisibility();
                                        // A child whose visibility is not 0 (VISIBLE) is recorded
                                        // with alpha 0, whatever its actual alpha.
                                        attributes.f = child.getVisibility() != 0 ? 0.0f : child.getAlpha();
                                        attributes.g = child.getElevation();
                                        attributes.h = child.getRotation();
                                        attributes.i = child.getRotationX();
                                        attributes.b = child.getRotationY();
                                        attributes.j = child.getScaleX();
                                        attributes.k = child.getScaleY();
                                        attributes.l = child.getPivotX();
                                        attributes.m = child.getPivotY();
                                        attributes.n = child.getTranslationX();
                                        attributes.o = child.getTranslationY();
                                        attributes.p = child.getTranslationZ();
                                    }
                                }
                                int width = motionLayout.getWidth();
                                int height = motionLayout.getHeight();
                                // With helpers present, every controller goes through A.f first,
                                // then each MotionHelper's r sees the whole map, and only after
                                // that is i called. Without helpers, A.f and i run together for
                                // each child.
                                if (motionLayout.n0 != null) {
                                    for (int index = 0; index < childCount; index++) {
                                        q_2 controller = (q_2) controllers.get(motionLayout.getChildAt(index));
                                        if (controller != null) {
                                            motionLayout.A.f(controller);
                                        }
                                    }
                                    Iterator helpers = motionLayout.n0.iterator();
                                    while (helpers.hasNext()) {
                                        ((MotionHelper) helpers.next()).r(motionLayout, controllers);
                                    }
                                    for (int index = 0; index < childCount; index++) {
                                        q_2 controller = (q_2) controllers.get(motionLayout.getChildAt(index));
                                        if (controller != null) {
                                            controller.i(width, motionLayout.getNanoTime(), height);
                                        }
                                    }
                                } else {
                                    for (int index = 0; index < childCount; index++) {
                                        q_2 controller = (q_2) controllers.get(motionLayout.getChildAt(index));
                                        if (controller != null) {
                                            motionLayout.A.f(controller);
                                            controller.i(width, motionLayout.getNanoTime(), height);
                                        }
                                    }
                                }
                                // Stagger comes from the scene's c transition, or 0 when there is
                                // none, and 0 skips the stagger pass.
                                a0_2 transition = motionLayout.A.c;
                                float stagger = 0.0f;
                                if (transition != null) {
                                    stagger = transition.i;
                                }
                                if (stagger != 0.0f) {
                                    float min = Float.MAX_VALUE;
                                    float max = -3.4028235E38f;
                                    for (int index = 0; index < childCount; index++) {
                                        y_2 end = ((q_2) controllers.get(motionLayout.getChildAt(index))).g;
                                        // The per-child key is end.f + end.g, and its min and max
                                        // over all children set the range.
                                        float sum = end.f + end.g;
                                        min = Math.min(min, sum);
                                        max = Math.max(max, sum);
                                    }
                                    for (int index = 0; index < childCount; index++) {
                                        q_2 controller = (q_2) controllers.get(motionLayout.getChildAt(index));
                                        y_2 end = controller.g;
                                        float first = end.f;
                                        float second = end.g;
                                        // n = 1 / (1 - stagger), and m falls linearly from stagger
                                        // at the smallest key to 0 at the largest. Example:
                                        // stagger 0.5 with keys 0, 100 and 200 gives n = 2 and m =
                                        // 0.5, 0.25 and 0.
                                        controller.n = 1.0f / (1.0f - stagger);
                                        controller.m = stagger - ((((first + second) - min) * stagger) / (max - min));
                                    }
                                }
                                motionLayout.N = 0.0f;
                                motionLayout.O = 0.0f;
                                motionLayout.S = true;
                                motionLayout.invalidate();
                            }
                        }
                    }
                }
            } else {
                // With a start state and no end state, setState(start, -1, -1) is called; with an
                // end state, R(start, end) is called.
                int endState = this.d;
                if (endState == -1) {
                    motionLayout.setState(startState, -1, -1);
                } else {
                    motionLayout.R(startState, endState);
                }
            }
            motionLayout.setState(MotionLayout.TransitionState.SETUP);
        }
        // Without a velocity, only a non-NaN progress is applied, and the method returns without
        // clearing the fields.
        if (Float.isNaN(this.b)) {
            if (Float.isNaN(this.a)) {
                return;
            }
            motionLayout.setProgress(this.a);
            return;
        }
        float progress = this.a;
        float velocity = this.b;
        // Detached: progress and velocity are copied into E0, created if missing, instead of being
        // applied.
        if (!motionLayout.isAttachedToWindow()) {
            if (motionLayout.E0 == null) {
                motionLayout.E0 = new a_2(motionLayout);
            }
            a_2 pending = motionLayout.E0;
            pending.a = progress;
            pending.b = velocity;
        } else {
            // Attached: progress is applied, the state becomes MOVING and D takes the velocity.
            motionLayout.setProgress(progress);
            motionLayout.setState(MotionLayout.TransitionState.MOVING);
            motionLayout.D = velocity;
            // A nonzero velocity calls n with 1 when positive and 0 when negative. A zero velocity
            // at a progress strictly between 0 and 1 calls n with the nearer end: 0.3 gives 0, 0.7
            // gives 1 and 0.5 gives 0.
            if (velocity != 0.0f) {
                motionLayout.n(velocity > 0.0f ? 1.0f : 0.0f);
            } else if (progress != 0.0f && progress != 1.0f) {
                motionLayout.n(progress > 0.5f ? 1.0f : 0.0f);
            }
        }
        // After these resets a later a() call does nothing until new values are set.
        this.a = Float.NaN;
        this.b = Float.NaN;
        this.c = -1;
        this.d = -1;
    }
}
