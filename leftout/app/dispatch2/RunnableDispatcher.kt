// Lines moved out of src/main/java/app/dispatch2/RunnableDispatcher.kt: kinds 0 to 12 and 14 to 28 and the
// else branch (credentials, Media3 player views, list items, Chartboost, InMobi, ironSource, Material and
// Vungle SDK tasks) that no app code constructs, with their imports. Not compiled.

import android.widget.FrameLayout
import androidx.credentials.playservices.controllers.BeginSignIn.a_2
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.i0_2
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import b.m_2
import b.p_2
import com.google.android.material.button.MaterialButton
import com.google.android.material.listitem.ListItemLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textfield.c_2
import com.google.android.material.textfield.i_2
import com.inmobi.ads.InMobiBanner
import com.ironsource.Ge
import com.ironsource.He
import com.ironsource.R8
import com.ironsource.R9
import com.ironsource.adapters.chartboost.banner.ChartboostBannerAdapter
import com.ironsource.adapters.inmobi.banner.InMobiBannerAdapter
import com.ironsource.af_2
import com.ironsource.gc_2
import com.ironsource.hg
import com.ironsource.mediationsdk.adquality.AdQualityBridge
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.sdk.controller.v_2
import com.ironsource.vb_2
import com.ironsource.ye_2
import com.unity3d.ironsourceads.InitListener
import app.probe.CredentialCallback
import app.frames.ContentFrame
import app.frames.FrameBinder
import app.teltetor.AppRuntimeHelper
import app.tasks.PendingCounter

            /**
             * Kind 0 keeps re-posting the tracker while view.b is non-null and its h() returns
             * true. When that check fails and view.l equals 2, it calls view.h once with the saved
             * target state and gravity.
             */
            0 -> {
                val tracker = target as SettlingTracker
                // Clearing the flag before the check lets the branch below post the runnable
                // again. If the flag stayed true, no further post would happen and the loop would
                // end here.
                tracker.continueSettlingPosted = false
                val view = tracker.view as ListItemLayout
                val dragHelper = view.b
                if (dragHelper != null && dragHelper.h()) {
                    // State and gravity are read and written back unchanged, so the tracker keeps
                    // the same target across every re-post.
                    val state = tracker.targetState
                    val gravity = tracker.targetGravity
                    tracker.targetState = state
                    tracker.targetGravity = gravity
                    if (!tracker.continueSettlingPosted) {
                        // The runnable stored on the tracker must be a RunnableDispatcher. Any
                        // other type throws ClassCastException before anything is posted.
                        view.post(tracker.continueSettlingRunnable as RunnableDispatcher)
                        tracker.continueSettlingPosted = true
                    }
                } else if (view.l == 2) {
                    view.h(tracker.targetState, tracker.targetGravity)
                }
            }
            /**
             * Kind 1 dispatches ON_PAUSE when c is 0, and then ON_STOP when b is also 0 and d is
             * set. Because d is set just before ON_PAUSE, one run can send both events. For
             * example, c=0, b=0 and d=false send ON_PAUSE then ON_STOP. With c=1, b=0 and d=false,
             * nothing is sent.
             */
            1 -> {
                val owner = target as i0_2
                val registry = owner.g_3
                if (0 == owner.c) {
                    owner.d = true
                    registry.e(Lifecycle.Event.ON_PAUSE)
                }
                if ((0 == owner.b) && owner.d) {
                    registry.e(Lifecycle.Event.ON_STOP)
                    owner.e = true
                }
            }
            2 -> {
                val defaultTimeBar = target as DefaultTimeBar
                defaultTimeBar.d(false)
            }
            3 -> {
                val playerControlView = target as PlayerControlView
                playerControlView.o()
            }
            /**
             * invalidate only marks the view dirty, so the redraw happens on the next draw pass
             * rather than inside this call.
             */
            4 -> {
                val playerView = target as PlayerView
                playerView.invalidate()
            }
            5 -> {
                val swipeRefreshLayout = target as SwipeRefreshLayout
                swipeRefreshLayout.l()
            }
            /**
             * Kind 6 runs the stored runnable and then clears c, so a second dispatch without a
             * new assignment does nothing. If run() throws, c is left set.
             */
            6 -> {
                val executor = target as m_2
                val runnable = executor.c
                if (null != runnable) {
                    runnable.run()
                    executor.c = null
                }
            }
            7 -> p_2.a(target as p_2)
            8 -> ChartboostBannerAdapter.b(target as ChartboostBannerAdapter)
            9 -> {
                // The object returned by e() must be a CredentialCallback, so every dispatch of
                // this kind ends in onFailure with an unknown-credential exception.
                val callback = (target as a_2).e() as CredentialCallback

                val e = GetCredentialUnknownException(
                    "Failed to launch the selector UI. "
                        + "Hint: ensure the `context` parameter is an Activity-based context."
                )
                callback.onFailure(e)
            }
            /**
             * Kind 10 decrements pendingCount under the lock and ignores the call once closed is
             * set. Reaching exactly 0 calls complete(), while going below 0 records an
             * IllegalStateException as the failure instead. For example, a count of 1 becomes 0
             * and completes; another call before closing makes it -1 and sets the failure.
             */
            10 -> {
                val counter = target as PendingCounter
                synchronized(counter.lock) {
                    if (!counter.closed) {
                        val remaining = counter.pendingCount - 1L
                        counter.pendingCount = remaining
                        if (remaining <= 0L) {
                            if (remaining < 0L) {
                                val e = IllegalStateException()
                                // Monitors are reentrant, so taking counter.lock again while
                                // already holding it does not block.
                                synchronized(counter.lock) {
                                    counter.failure = e
                                }
                            } else {
                                counter.complete()
                            }
                        }
                    }
                }
            }
            11 -> MaterialButton.b(target as MaterialButton)
            /**
             * Kind 12 binds only when primary is non-null. The secondary object is cast to
             * FrameLayout and then to ContentFrame, so it must be both.
             */
            12 -> {
                val helper = target as AppRuntimeHelper
                val binder = helper.primary as FrameBinder?
                if (binder != null) {
                    binder.bind(
                        (helper.secondary as FrameLayout) as ContentFrame,
                        helper.tertiary as FrameLayout,
                        true
                    )
                }
            }
            14 -> {
                val editTextManager = target as c_2
                editTextManager.s(true)
            }
            15 -> {
                // isPopupShowing is read once, so s() and m receive the same value even if the
                // popup changes state during the call.
                val delegate = target as i_2
                val popupShowing = delegate.h.isPopupShowing
                delegate.s(popupShowing)
                delegate.m = popupShowing
            }
            16 -> {
                val textInputLayout = target as TextInputLayout
                // requestLayout schedules a new layout pass for f instead of measuring it
                // immediately.
                textInputLayout.f.requestLayout()
            }
            /**
             * Kinds 17 to 28 hand the target to one static method each, cast to that method's
             * parameter type. A target of any other type throws ClassCastException.
             */
            17 -> Ge.n(target as Ge)
            18 -> He.h(target as ye_2)
            19 -> He.i(target as IronSourceError)
            20 -> He.k(target as af_2)
            21 -> R9.d(target as InitListener)
            22 -> InMobiBannerAdapter.b(target as InMobiBanner)
            23 -> gc_2.Q(target as gc_2)
            24 -> hg.f(target as hg)
            25 -> hg.g(target as R8)
            26 -> hg.b.b(target as hg.b)
            27 -> AdQualityBridge.a(target as AdQualityBridge)
            28 -> v_2.c(target as v_2)
            else -> vb_2.g(target as Class<*>)
