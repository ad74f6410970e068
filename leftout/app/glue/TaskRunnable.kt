// Lines moved out of src/main/java/app/glue/TaskRunnable.kt: kinds 0, 2 to 4 and 6 to 28 and the else
// branch (event relay, fragment transition, Media3 surface sync, broadcast finisher, ironSource, LevelPlay,
// InMobi and Unity SDK calls, a GMS BiConsumer) that no app code constructs, with their imports. Not compiled.

import com.google.android.gms.common.util.BiConsumer
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import app.compat.SurfaceControls
import app.compat.SyncGroups
import app.core.CallbackRunnable
import app.results.ResultValue
import app.tasks.BaseTaskHandle
import app.tasks.TaskHandle
import app.util.Checks
import com.ironsource.B2
import com.ironsource.Da
import com.ironsource.N9
import com.ironsource.R9
import com.ironsource.S1
import com.ironsource.T8
import com.ironsource.W2
import com.ironsource.X8
import com.ironsource.Xc
import com.ironsource.Za
import com.ironsource.a3_2
import com.ironsource.adapters.inmobi.InMobiAdapter
import com.ironsource.f8_2
import com.ironsource.g5_2
import com.ironsource.gc_2
import com.ironsource.h2_2
import com.ironsource.i6_2
import com.ironsource.mediationsdk.ads.nativead.AdapterNativeAdData
import com.ironsource.mediationsdk.adunit.adapter.internal.nativead.AdapterNativeAdViewBinder
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.ue_2
import com.ironsource.vb_2
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.services.core.properties.SdkProperties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

            /**
             * Picks a branch by an integer kind, casts the three untyped slots first, second and
             * third to the types that branch needs, and passes them on. Most branches forward all
             * three straight to one static SDK function. The others relay an event, end a fragment
             * view transition, set up a synchronized surface redraw, or finish a broadcast once. A
             * stored value whose type does not match its kind fails at the cast. The else branch
             * treats first as a BiConsumer and feeds it second and third.
             */
            0 -> {
                val source = first as EventSource
                val listener = second
                // payload may be null; the listener gets source.index and source.id rather than
                // the source object.
                val payload = third as EventPayload?
                (listener as EventListener).onEvent(source.index, source.id, payload)
            }
            2 -> {
                val controller = first as androidx.fragment.app.h_2
                // view is cast as nullable and passed on unchanged, so a null view does not fail
                // here.
                val view = second as View?
                val animationInfo = third as androidx.fragment.app.d_2
                // The transition on controller.a is ended before animationInfo.e() runs.
                controller.a.endViewTransition(view)
                animationInfo.e()
            }
            3 -> {
                val holder = first as androidx.media3.ui.h0_2
                val surfaceView = second as SurfaceView
                val invalidate = third as Runnable
                // When the view has no root surface control, for example before it is attached to
                // a window, the whole branch is skipped and invalidate never runs.
                val rootSurfaceControl = surfaceView.rootSurfaceControl
                if (rootSurfaceControl != null) {
                    val syncGroup = SyncGroups.create()
                    // holder.a keeps the new sync group, replacing any group stored there before.
                    holder.a = syncGroup
                    // The result of add is passed to Checks.checkState, so a refused add is
                    // reported through that check.
                    Checks.checkState(syncGroup.add(rootSurfaceControl, CallbackRunnable(1)))
                    // invalidate runs only after the root surface control has been added to the
                    // group, so the redraw it triggers comes after the add.
                    invalidate.run()
                    SurfaceControls.applyOnDraw(rootSurfaceControl, android.support.v4.media.session.a_2.i())
                }
            }
            4 -> {
                val finished = first as AtomicBoolean
                val parked = second as Ref.ObjectRef<*>
                val pendingResult = third as BroadcastReceiver.PendingResult
                // Only the first caller cancels the pending task and finishes the broadcast
                if (finished.compareAndSet(false, true)) {
                    // parked.element may still be null when no task was stored; the cast is
                    // nullable and the cancel is then skipped.
                    val registration = parked.element as TaskHandle?
                    if (registration != null) {
                        (registration as BaseTaskHandle).cancel()
                    }
                    // finish() runs whether or not a task was cancelled.
                    pendingResult.finish()
                }
            }
            /**
             * From here to kind 28, each branch casts every slot as nullable and forwards it
             * unchanged, so a null in any slot reaches the callee instead of failing here, while a
             * value of the wrong type still fails its cast.
             */
            6 -> B2.T((first as B2?), (second as View?), (third as FrameLayout.LayoutParams?))
            7 -> Da.f((first as LevelPlayAdInfo?), (second as LevelPlayAdError?), (third as Da?))
            8 -> R9.b((first as ue_2?), (second as InitListener?), (third as ue_2?))
            9 -> R9.c((first as InitRequest?), (second as Context?), (third as InitListener?))
            /**
             * The call goes through S1.c, not through S1 directly.
             */
            10 -> S1.c.b((first as S1?), (second as String?), (third as S1.d_2?))
            11 -> T8.d((first as T8?), (second as String?), (third as LevelPlayImpressionDataListener?))
            12 -> W2.a.i((first as W2?), (second as View?), (third as View?))
            13 -> Za.e((first as Xc?), (second as LevelPlayReward?), (third as String?))
            14 -> Za.o((first as Activity?), (second as Za?), (third as String?))
            15 -> Za.g((first as Za?), (second as LevelPlayReward?), (third as LevelPlayAdInfo?))
            16 -> Za.h((first as Za?), (second as LevelPlayAdError?), (third as LevelPlayAdInfo?))
            17 -> a3_2.c((first as a3_2?), (second as N9?), (third as f8_2?))
            18 -> InMobiAdapter.a((first as Context?), (second as String?), (third as InMobiAdapter?))
            19 -> gc_2.P((first as gc_2?), (second as AdapterNativeAdData?), (third as AdapterNativeAdViewBinder?))
            20 -> h2_2.b((first as h2_2?), (second as ImpressionDataListener?), (third as X8?))
            /**
             * The Throwable is the first argument here; in kinds 26 and 27 it is the third.
             */
            21 -> i6_2.P((first as Throwable?), (second as Ref.ObjectRef<*>?), (third as i6_2?))
            /**
             * Same forwarding as the one-line branches, with the latch passed as the third
             * argument.
             */
            22 -> com.ironsource.sdk.controller.v_2.b(
                (first as com.ironsource.sdk.controller.v_2?),
                (second as Context?),
                (third as CountDownLatch?)
            )
            23 -> vb_2.c((first as ue_2?), (second as LevelPlayInitListener?), (third as ue_2?))
            24 -> vb_2.f((first as Context?), (second as LevelPlayInitRequest?), (third as LevelPlayInitListener?))
            25 -> vb_2.a.c((first as LevelPlayInitListener?), (second as g5_2?), (third as ue_2?))
            /**
             * Kinds 26 and 27 differ only in the listener type and in calling UnityAds.a rather
             * than UnityAds.c.
             */
            26 -> UnityAds.a((first as IUnityAdsShowListener?), (second as String?), (third as Throwable?))
            27 -> UnityAds.c((first as IUnityAdsLoadListener?), (second as String?), (third as Throwable?))
            /**
             * Any kind without its own branch reaches the else branch, which casts first to a
             * non-null BiConsumer and so fails when first is null.
             */
            28 -> SdkProperties.a(
                (first as IUnityAdsInitializationListener?),
                (second as UnityAds.UnityAdsInitializationError?),
                (third as String?)
            )
            else -> (first as BiConsumer<String?, ResultValue?>).accept((second as String?), (third as ResultValue?))
