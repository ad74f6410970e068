// Lines moved out of src/main/java/app/dispatch5/TaskDispatcher.java: the roles that no app code
// constructs and that are library internals or need classes that exist nowhere: kinds 0 to 4
// (Chartboost), 5 (a delayed action), 7 and 12 (Vungle), 9 (commons-lang3 TimedSemaphore's
// protected endOfPeriod), 16 with its constructor (ExoPlayer message delivery), 17 (a spring
// animation frame loop), 18 (ExoPlayer analytics release), 19 and 20 (Crashlytics user metadata
// writers; 20 is created only by the Crashlytics role of app.base.TypedHolder), 21 (emoji2 font
// metadata loader), 22 (a stall monitor) and 25 (InMobi), with the imports they used. Not compiled.

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;
import androidx.media3.exoplayer.ExoPlaybackException;
import app.adapters.CacheGuard;
import app.adapters.DispatchHolder;
import app.analytics.EventInvocation;
import app.analytics.PlaybackAnalytics;
import app.base.TypedHolder;
import app.billing2.DelayedAction;
import app.collection.SmallArrayMap;
import app.core2.FlexHolder;
import app.emoji.FontMetadataLoader;
import app.factory.HaloUtils;
import app.fonts.FontResult;
import app.io.BufferUtils;
import app.persist.KeyValueMap;
import app.persist.MetadataStore;
import app.playback.StallMonitor;
import app.playback.StallTarget;
import app.player.Cancellable;
import app.player.PlayerInternal;
import app.teltetor.TimeUtils;
import app.storage.FileDirectory;
import app.tasks.ActionRunnable;
import app.typeface.TypefaceLoader;
import app.ui2.FloatPoint;
import app.ui2.FrameAnimationScheduler;
import app.ui2.FrameCallbackAdapter;
import app.ui2.ScaleChangeListener;
import app.ui2.SpringModel;
import app.ui2.SpringMotion;
import com.chartboost.sdk.impl.el_2;
import com.chartboost.sdk.impl.oc_2;
import com.chartboost.sdk.impl.xl_2;
import com.chartboost.sdk.impl.zg_2;
import com.inmobi.ads.InMobiAudio;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.lang3.concurrent.TimedSemaphore;

    /**
     * Sets kind 16, so this dispatcher delivers a single message on another thread. The
     * cancellable it is given becomes the target passed to case 16.
     */
    public TaskDispatcher(PlayerInternal playerInternal, Cancellable cancellable) {
        this.kind = 16;
        this.target = cancellable;
    }

            /**
             * Each case casts the target to the type that its kind expects. A target of the wrong
             * type for its kind throws ClassCastException.
             */
            case 0:
                com.chartboost.sdk.impl.d_2.a((com.chartboost.sdk.impl.d_2) obj);
                return;
            case 1:
                el_2.a((el_2) obj);
                return;
            case 2:
                oc_2.a((oc_2) obj);
                return;
            case 3:
                xl_2.n((xl_2) obj);
                return;
            case 4:
                zg_2.a((zg_2) obj);
                return;
            /**
             * Runs a delayed action's body. It clears the scheduled flag first, so the action can
             * be scheduled again even when this run skips the body.
             */
            case 5:
                DelayedAction delayedAction = (DelayedAction) ((ActionRunnable) obj).owner;
                delayedAction.scheduled = false;
                /**
                 * The body runs only when the action is not paused and a pending value exists.
                 * Otherwise this run only clears the scheduled flag.
                 */
                if (!delayedAction.paused && delayedAction.pendingValue != null) {
                    delayedAction.action.run();
                }
                return;
            case 7:
                com.vungle.ads.internal.ui.x_2.a(true, (com.vungle.ads.internal.ui.x_2) obj);
                return;
            /**
             * Ends the semaphore's current time period.
             */
            case 9:
                ((TimedSemaphore) obj).endOfPeriod();
                return;
            case 12:
                com.vungle.ads.internal.ui.view.g.a((com.vungle.ads.internal.ui.view.g) obj);
                return;
            /**
             * Delivers one queued message to its handler outside the player's own thread.
             */
            case 16:
                Cancellable cancellable = (Cancellable) obj;
                try {
                    // The empty synchronized block takes and releases the message's monitor.
                    // Delivery therefore waits until any thread holding that lock has left it.
                    synchronized (cancellable) {
                    }
                    try {
                        cancellable.target.handleMessage(cancellable.messageType, cancellable.payload);
                    } finally {
                        // The message is marked processed in a finally block. A sender waiting on
                        // it is released even when handleMessage throws.
                        cancellable.markProcessed(true);
                    }
                    return;
                } catch (ExoPlaybackException e) {
                    CacheGuard.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
            /**
             * Advances every spring animation in the scheduler's callback list by one frame. It
             * then posts another frame callback while any callbacks remain.
             */
            case 17:
                FrameAnimationScheduler scheduler = (FrameAnimationScheduler) ((FrameAnimationScheduler) obj).dispatcher.handler;
                /**
                 * Two clock reads are taken. uptimeMillis becomes each motion's frame time, and
                 * uptimeMillis2 is compared with start delays.
                 */
                long uptimeMillis = SystemClock.uptimeMillis();
                ArrayList arrayList = scheduler.animationCallbacks;
                long uptimeMillis2 = SystemClock.uptimeMillis();
                for (int index = 0; index < arrayList.size(); index++) {
                    SpringMotion springMotion = (SpringMotion) arrayList.get(index);
                    if (springMotion != null) {
                        SmallArrayMap delayMap = scheduler.delayedStartTimes;
                        Long startTime = (Long) delayMap.get(springMotion);
                        if (startTime != null) {
                            // still waiting for its start delay
                            if (startTime.longValue() >= uptimeMillis2) {
                                // A motion whose start time has not yet passed is skipped for this
                                // frame. Its entry stays in the delay map.
                                continue;
                            }
                            // Once the delay has passed, its entry is removed. Later frames then
                            // animate the motion without checking the map.
                            delayMap.remove(springMotion);
                        }
                        long lastFrameTime = springMotion.lastFrameTime;
                        boolean finished = true;
                        // On a motion's first frame there is no previous time, so it only records
                        // the time and publishes its current value. It is never finished on this
                        // frame.
                        if (lastFrameTime == 0) {
                            springMotion.lastFrameTime = uptimeMillis;
                            springMotion.setValue(springMotion.value);
                        } else {
                            springMotion.lastFrameTime = uptimeMillis;
                            float durationScale = SpringMotion.getFrameScheduler().durationScale;
                            // Elapsed time is divided by the global duration scale. For example,
                            // 16 ms at scale 2.0 gives 8 ms, and 16 ms at scale 0.5 gives 32 ms. A
                            // scale of zero uses Integer.MAX_VALUE, so the spring effectively
                            // settles at once.
                            long deltaTime = durationScale == 0.0f ? Integer.MAX_VALUE : (long) ((uptimeMillis - lastFrameTime) / durationScale);
                            // An end request snaps the value to the final position, applying any
                            // pending target first. The velocity is set to zero and finished stays
                            // true.
                            if (springMotion.endRequested) {
                                float pendingPosition = springMotion.pendingPosition;
                                if (pendingPosition != Float.MAX_VALUE) {
                                    springMotion.spring.finalPosition = pendingPosition;
                                    springMotion.pendingPosition = Float.MAX_VALUE;
                                }
                                springMotion.value = (float) springMotion.spring.finalPosition;
                                springMotion.velocity = 0.0f;
                                springMotion.endRequested = false;
                            } else {
                                // A pending target is split across the frame. Half the delta runs
                                // toward the old final position, then that target is replaced and
                                // the second half runs from the intermediate state. With a 16 ms
                                // delta, each half is 8 ms.
                                if (springMotion.pendingPosition != Float.MAX_VALUE) {
                                    // advance half the frame toward the old target, the rest toward the pending one
                                    SpringModel springModel = springMotion.spring;
                                    double value = springMotion.value;
                                    double velocity = springMotion.velocity;
                                    long halfDelta = deltaTime / 2;
                                    // Integer division drops an odd millisecond. For example, a 17
                                    // ms delta yields two 8 ms steps.
                                    FloatPoint halfStep = springModel.update(value, velocity, halfDelta);
                                    SpringModel pendingSpring = springMotion.spring;
                                    pendingSpring.finalPosition = springMotion.pendingPosition;
                                    springMotion.pendingPosition = Float.MAX_VALUE;
                                    // The second half-step starts from halfStep's value and
                                    // velocity, not from the motion's stored values.
                                    FloatPoint secondStep = pendingSpring.update(halfStep.value, halfStep.velocity, halfDelta);
                                    springMotion.value = secondStep.value;
                                    springMotion.velocity = secondStep.velocity;
                                } else {
                                    FloatPoint fullStep = springMotion.spring.update(springMotion.value, springMotion.velocity, deltaTime);
                                    springMotion.value = fullStep.value;
                                    springMotion.velocity = fullStep.velocity;
                                }
                                float currentValue = springMotion.value;
                                float currentVelocity = springMotion.velocity;
                                // The value is clamped to the float range, whose lower bound is
                                // -3.4028235E38f.
                                springMotion.value = Math.min(currentValue, Float.MAX_VALUE);
                                springMotion.value = Math.max(springMotion.value, -3.4028235E38f);
                                float clampedValue = springMotion.value;
                                SpringModel settleSpring = springMotion.spring;
                                // The motion settles only when the unclamped velocity and the
                                // distance to the final position are both below the spring's
                                // thresholds. It then snaps exactly onto the final position with
                                // zero velocity.
                                if (Math.abs(currentVelocity) < settleSpring.velocityThreshold && Math.abs(clampedValue - ((float) settleSpring.finalPosition)) < settleSpring.valueThreshold) {
                                    springMotion.value = (float) springMotion.spring.finalPosition;
                                    springMotion.velocity = 0.0f;
                                } else {
                                    finished = false;
                                }
                            }
                            // The value is clamped again on every path, including the end-request
                            // path, before setValue publishes it.
                            float boundedValue = Math.min(springMotion.value, Float.MAX_VALUE);
                            springMotion.value = boundedValue;
                            springMotion.value = Math.max(boundedValue, -3.4028235E38f);
                            springMotion.setValue(springMotion.value);
                            // finish(false) runs after the final value has been published. It runs
                            // for end requests and settled springs, never for a motion still
                            // moving.
                            if (finished) {
                                springMotion.finish(false);
                            }
                        }
                    }
                }
                /**
                 * Null entries stay in the list during the loop, so indices are stable while
                 * callbacks run. They are removed here only when the list was flagged dirty.
                 */
                if (scheduler.listDirty) {
                    // Removal walks backward so that removing an entry does not shift the entries
                    // still to be checked.
                    for (int size2 = arrayList.size() - 1; size2 >= 0; size2--) {
                        if (arrayList.get(size2) == null) {
                            arrayList.remove(size2);
                        }
                    }
                    // On API 33 and above, an empty list unregisters the duration scale listener
                    // and clears it from its holder. The guard keeps older devices from calling
                    // the newer API.
                    if (arrayList.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                        DispatchHolder dispatchHolder = scheduler.scaleListenerHolder;
                        ValueAnimator.unregisterDurationScaleChangeListener((ScaleChangeListener) dispatchHolder.listener);
                        dispatchHolder.listener = null;
                    }
                    scheduler.listDirty = false;
                }
                /**
                 * Another frame callback is posted only while animations remain. Once the list is
                 * empty, the loop stops until something new schedules it.
                 */
                if (arrayList.size() > 0) {
                    ((Choreographer) scheduler.choreographerHolder.choreographer).postFrameCallback(new FrameCallbackAdapter(scheduler.frameTask));
                }
                return;
            case 18:
                /**
                 * The release event (id 1028) is sent before the listeners are released, so the
                 * listeners still receive it.
                 */
                PlaybackAnalytics playbackAnalytics = (PlaybackAnalytics) obj;
                playbackAnalytics.sendEvent(playbackAnalytics.currentEventTime(), 1028, new EventInvocation(25));
                playbackAnalytics.listeners.release();
                return;
            case 19:
                /**
                 * Writes the user id to the store only when the marked reference shows an unsaved
                 * change.
                 */
                FileDirectory fileDirectory = (FileDirectory) obj;
                boolean changed = false;
                String userId = null;
                /**
                 * The id is read and its mark is cleared under the reference's lock. A change made
                 * after this point sets the mark again and is saved by a later run.
                 */
                synchronized (fileDirectory.userIdRef) {
                    if (((AtomicMarkableReference) fileDirectory.userIdRef).isMarked()) {
                        userId = (String) ((AtomicMarkableReference) fileDirectory.userIdRef).getReference();
                        ((AtomicMarkableReference) fileDirectory.userIdRef).set(userId, false);
                        changed = true;
                    }
                }
                /**
                 * The disk write happens outside the lock. When nothing was marked, the run does
                 * nothing.
                 */
                if (changed) {
                    ((MetadataStore) fileDirectory.store).writeUserId((String) fileDirectory.sessionId, userId);
                    return;
                }
                return;
            case 20:
                /**
                 * Clears pendingWrite first so that a later change can schedule a new write while
                 * this one runs.
                 */
                TypedHolder typedHolder = (TypedHolder) obj;
                ((AtomicReference) typedHolder.pendingWrite).set(null);
                /**
                 * map stays null unless the keys were marked changed. In that case the store is
                 * not written.
                 */
                Map map = null;
                synchronized (typedHolder) {
                    if (((AtomicMarkableReference) typedHolder.keysRef).isMarked()) {
                        KeyValueMap keyValueMap = (KeyValueMap) ((AtomicMarkableReference) typedHolder.keysRef).getReference();
                        synchronized (keyValueMap) {
                            // The entries are copied under the map's own lock, then wrapped
                            // unmodifiable. The write sees a fixed snapshot even if keys change
                            // afterward.
                            HashMap hashMap = new HashMap(keyValueMap.entries);
                            map = Collections.unmodifiableMap(hashMap);
                        }
                        // Clears only the mark and keeps the same key map, so later edits still go
                        // to that map.
                        AtomicMarkableReference keysRef = (AtomicMarkableReference) typedHolder.keysRef;
                        keysRef.set((KeyValueMap) keysRef.getReference(), false);
                    }
                }
                /**
                 * The snapshot, the session id and the internal flag go to the owning directory's
                 * store.
                 */
                if (map != null) {
                    FileDirectory ownerDirectory = (FileDirectory) typedHolder.owner;
                    ((MetadataStore) ownerDirectory.store).writeKeys((String) ownerDirectory.sessionId, map, typedHolder.internal);
                    return;
                }
                return;
            case 21:
                /**
                 * Loads emoji font metadata and reports the result, or an error, to the callback.
                 */
                FontMetadataLoader fontMetadataLoader = (FontMetadataLoader) obj;
                synchronized (fontMetadataLoader.lock) {
                    // A null callback means there is nobody to notify, so the load is skipped.
                    if (fontMetadataLoader.callback == null) {
                        return;
                    }
                }
                try {
                    // Any status other than 0 is thrown as a RuntimeException. The catch block
                    // below turns that into an onError call.
                    FontResult fontResult = fontMetadataLoader.fetchFontInfo();
                    int statusCode = fontResult.statusCode;
                    if (statusCode == 2) {
                        synchronized (fontMetadataLoader.lock) {
                        }
                    }
                    if (statusCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + statusCode + ")");
                    }
                    FlexHolder flexHolder;
                    try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = fontMetadataLoader.context;
                        FontResult[] fonts = new FontResult[]{fontResult};
                        com.bumptech.glide.e_2.c("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        try {
                            typeface = TypefaceLoader.factory.createFromFonts(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = BufferUtils.mapFile(fontMetadataLoader.context, fontResult.uri);
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            flexHolder = new FlexHolder(typeface, TimeUtils.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read under the lock, so a callback cleared meanwhile is not
                    // notified. The call itself also runs while holding the lock.
                    synchronized (fontMetadataLoader.lock) {
                        HaloUtils haloUtils = fontMetadataLoader.callback;
                        if (haloUtils != null) {
                            haloUtils.onResult(flexHolder);
                        }
                    }
                    // release is called after either outcome, success here and failure in the
                    // catch block.
                    fontMetadataLoader.release();
                    return;
                } catch (Throwable th) {
                    synchronized (fontMetadataLoader.lock) {
                        HaloUtils haloUtils2 = fontMetadataLoader.callback;
                        if (haloUtils2 != null) {
                            haloUtils2.onError(th);
                        }
                    }
                    fontMetadataLoader.release();
                    return;
                }
            case 22:
                StallMonitor stallMonitor = (StallMonitor) obj;
                /**
                 * Flags a stall once the accumulated stalled time reaches 300000 ms and resets the
                 * counter. Below that threshold this run does nothing.
                 */
                if (stallMonitor.stalledDurationMs >= 300000) {
                    ((StallTarget) stallMonitor.parent.target).stallDetected = true;
                    stallMonitor.stalledDurationMs = 0L;
                    return;
                }
                return;
            case 25:
                InMobiAudio.a((InMobiAudio) obj);
                return;
