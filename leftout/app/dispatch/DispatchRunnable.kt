// Lines moved out of src/main/java/app/dispatch/DispatchRunnable.kt: tags 0 to 12 and 15 to 28 and the
// else branch (credential, Media3, fragment, Guava future, ironSource, Unity and Vungle SDK tasks that no
// app code constructs), the two constructors that build them, and their imports. Not compiled. Tag 25, the
// home offer's impression that HomeOfferPresenter posts, stands in src/main/java/tasks/DeferredTask.kt.

import app.bidding.BidTokenInfo
import com.vungle.ads.BidTokenCallback
import com.vungle.ads.internal.w2_2
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.p_2
import androidx.credentials.exceptions.ClearCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.fragment.app.a1_2
import androidx.fragment.app.h_2
import androidx.media3.ui.PlayerView
import app.consumer.ResultConsumer
import app.teltetor.ResultCallback
import app.extractor.SeekMap
import app.extractor.UnseekableSeekMap
import app.fetch.FetchContext
import app.frequency.FrequencyKey
import app.halo.handlers.TaggedHandler
import app.glue.MediaPeriodId
import app.media.ProgressivePeriod
import app.playback.PlaybackEvent
import app.player.ComponentListener
import app.player.EventWrapper
import app.prefs.PrefsStore
import app.probe.CredentialCallback
import app.probe.CredentialResponse
import app.rating.RatingState
import app.relay.CallbackRelay
import app.stats.Counters
import app.store.EntrySets
import app.viewtags.ViewTagConfig
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.i0_2
import com.google.common.collect.ImmutableCollection
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.c0_2
import com.google.common.util.concurrent.m0
import com.ironsource.environment.thread.IronSourceThreadManager
import com.ironsource.sdk.controller.v_2
import com.ironsource.y5_2
import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferDisplayPolicy
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter
import com.fenrivel.haloswan.ui.rating.RatingPromptPolicy
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.InitializationListener
import com.unity3d.ironsourceads.internal.services.InlineStoreActivity
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.core.properties.SdkProperties
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import kotlin.jvm.internal.Ref

    /**
     * The trailing Int is never read; this constructor only fixes the tag to 17, with the
     * combining future as receiver and the source future as argument.
     */
    constructor(input: c0_2, futureThing: ListenableFuture<*>, unused: Int) : this(17, input, futureThing)

    /**
     * The third parameter is never read; the list becomes the receiver and the holder the argument
     * of tag 4.
     */
    constructor(list: ArrayList<*>, holder: a1_2, unused: h_2) : this(4, list, holder)

            /**
             * The ObjectRef's element is passed to onError without a cast or null check, so
             * whatever was stored in the ref reaches the callback as is.
             */
            0 -> {
                val callback = receiver as CredentialCallback
                val result = (argument as Ref.ObjectRef<*>).element
                (callback as ResultCallback).onError(result)
            }
            /**
             * Only the exception's message is carried into the new
             * ClearCredentialUnknownException; the original exception is not attached as its
             * cause.
             */
            1 -> {
                val callback = receiver as CredentialCallback
                val error = argument as Exception
                (callback as ResultCallback).onError(ClearCredentialUnknownException(error.message))
            }
            2 -> {
                val period = receiver as ProgressivePeriod
                val seekMap = argument as SeekMap
                // A period that already has a start position gets an unseekable map with the same
                // sentinel duration that is compared against below; only a period with a null
                // start position keeps the extractor's own seek map.
                period.pendingTimeline = if (period.startPosition == null) {
                    seekMap
                } else {
                    UnseekableSeekMap(-9223372036854775807L)
                }
                period.durationUs = seekMap.getDurationUs()
                // The flag is set only when the period is not live and the map reports the
                // sentinel duration; for example, isLive false with that duration gives true, so
                // playbackState becomes 7, and any other duration gives 1.
                period.hasUnknownDuration = !period.isLive && seekMap.getDurationUs() == -9223372036854775807L
                period.playbackState = if (period.hasUnknownDuration) 7 else 1
                // A prepared period reports the timeline change to its listener at once; an
                // unprepared one only schedules an update.
                if (period.prepared) {
                    period.listener.onTimelineChanged(period.durationUs, seekMap.isSeekable(), period.hasUnknownDuration)
                } else {
                    period.scheduleUpdate()
                }
            }
            3 -> {
                val executor = receiver as p_2
                val runnable = argument as Runnable
                // The finally block makes executor.a() run even when the runnable throws; tag 6
                // does the same with receiver and argument swapped.
                try {
                    runnable.run()
                } finally {
                    executor.a()
                }
            }
            4 -> {
                val list = receiver as ArrayList<Any?>
                val holder = argument as a1_2
                // The contains check means a second run for the same holder does nothing, so
                // holder.a.a is called once for each time the holder was added to the list.
                if (list.contains(holder)) {
                    list.remove(holder)
                    val view: View = holder.c.I
                    holder.a.a(view)
                }
            }
            /**
             * The receiver view and the bitmap are handed on unchanged to PlayerView's static
             * helper.
             */
            5 -> PlayerView.a(receiver as PlayerView, argument as Bitmap)
            6 -> {
                val runnable = receiver as Runnable
                val executor = argument as p_2
                try {
                    runnable.run()
                } finally {
                    executor.a()
                }
            }
            7 -> {
                val activity = receiver as ComponentActivity
                val dispatcher = argument as androidx.activity.a_2
                // The activity and dispatcher are handed unchanged to the activity's accessor that
                // adds the back-invocation observer.
                ComponentActivity.`_access$addObserverForBackInvoker`(activity, dispatcher)
            }
            8 -> {
                val config = receiver as ViewTagConfig
                val views = argument as Array<View>
                // A tag id of -1 switches that step off. The timestamp pass runs before the
                // clearing pass, so if both ids are equal, every view ends with a null tag.
                if (config.timestampTagId != -1) {
                    for (view in views) {
                        // System.nanoTime is read once per view, so views in the same array can
                        // get slightly different stamps.
                        view.setTag(config.timestampTagId, System.nanoTime())
                    }
                }
                if (config.clearTagId != -1) {
                    for (view in views) {
                        view.setTag(config.clearTagId, null)
                    }
                }
            }
            /**
             * Unlike tag 0, the argument is passed to onError directly, not unwrapped from a ref.
             */
            9 -> {
                val callback = receiver as CredentialCallback
                (callback as ResultCallback).onError(argument)
            }
            10 -> {
                // Tags 10 to 12 all take their callback from controller.e(); tag 10 delivers a
                // response, and tags 11 and 12 deliver an error.
                val controller = receiver as androidx.credentials.playservices.controllers.BeginSignIn.a_2
                val response = argument as CredentialResponse
                (controller.e() as ResultCallback).onResult(response)
            }
            11 -> {
                val controller = receiver as androidx.credentials.playservices.controllers.BeginSignIn.a_2
                val result = argument as Ref.ObjectRef<*>
                val callback = controller.e()
                (callback as ResultCallback).onError(result.element)
            }
            12 -> {
                val controller = receiver as androidx.credentials.playservices.controllers.BeginSignIn.a_2
                val error = argument as GetCredentialUnknownException
                (controller.e() as ResultCallback).onError(error)
            }
            15 -> {
                val button = receiver as MaterialButton
                val success = argument as Runnable
                // The runnable runs before the saved layout params are restored, so it still sees
                // the button with its current params.
                success.run()
                val params = button.E
                // Saved params are applied only once: E is cleared and B reset afterwards, so a
                // later run skips this block, while requestLayout is called on every run.
                if (params != null) {
                    button.setLayoutParams(params)
                    button.E = null
                    button.B = -2.1474836E9f
                }
                button.requestLayout()
            }
            16 -> {
                val picker = receiver as com.google.android.material.datepicker.i_2
                val invalidFormat = argument as String
                val textInputLayout = picker.b
                val dateFormat = picker.d
                val context = textInputLayout.context
                val invalidTitle = context.getString(R.string.mtrl_picker_invalid_format)
                // Spaces in the format are replaced with non-breaking spaces, so "MM dd yyyy" is
                // shown as one unbroken token inside the message.
                val invalidFormatUse = String.format(
                    context.getString(R.string.mtrl_picker_invalid_format_use),
                    invalidFormat.replace(' ', '\u00a0'),
                )
                val invalidFormatExample = String.format(
                    context.getString(R.string.mtrl_picker_invalid_format_example),
                    dateFormat.format(Date(i0_2.f().timeInMillis)).replace(' ', '\u00a0'),
                )
                // Title, usage and example are joined with newlines into one error string on the
                // input layout before picker.a() runs.
                textInputLayout.error = invalidTitle + "\n" + invalidFormatUse + "\n" + invalidFormatExample
                picker.a()
            }
            17 -> {
                val input = receiver as c0_2
                val futureThing = argument as ListenableFuture<*>
                try {
                    // A cancelled source clears f first and then cancels the combining future with
                    // false, which means no interrupt.
                    if (futureThing.isCancelled()) {
                        input.f = null
                        input.cancel(false)
                    } else {
                        try {
                            m0.b(futureThing)
                        } catch (e: ExecutionException) {
                            // For an ExecutionException the cause, not the wrapper, goes to i; any
                            // other Throwable from m0.b goes to i unchanged.
                            input.i(e.cause)
                        } catch (e: Throwable) {
                            input.i(e)
                        }
                    }
                } finally {
                    // h(null) runs on every path, whether the source was cancelled, succeeded or
                    // failed.
                    input.h(null)
                }
            }
            /**
             * The combining future receives the collection directly through h.
             */
            18 -> (receiver as c0_2).h(argument as ImmutableCollection<*>)
            19 -> {
                val runnable = receiver as Runnable
                val latch = argument as CountDownLatch
                // The runnable and the latch are handed on together to the thread manager's static
                // helper.
                IronSourceThreadManager.p(runnable, latch)
            }
            20 -> {
                val controller = receiver as v_2
                val method = argument as String
                // The controller and the method string are passed on to the controller class's
                // static helper.
                v_2.e(controller, method)
            }
            /**
             * Tags 21 to 24 cast receiver and argument to the types each SDK helper expects and
             * make no other change.
             */
            21 -> InlineStoreActivity.b(receiver as Map<String?, String?>, argument as y5_2)
            22 -> UnityAdsImplementation.b(receiver as IUnityAdsLoadListener, argument as String)
            23 -> {
                val listener = receiver as InitializationListener
                val message = argument as String
                SdkProperties.c(listener, message)
            }
            24 -> SdkProperties.b(receiver as IUnityAdsInitializationListener, argument as String)
            26 -> {
                val relay = receiver as CallbackRelay
                val event = argument as PlaybackEvent
                val listener = relay.delegate as ComponentListener
                val player = listener.player
                // The event is stored as the player's current event before it is queued, so
                // listeners that run later can read it back from the player.
                player.currentEvent = event
                player.listeners.queueEvent(25, EventWrapper(event))
            }
            27 -> {
                val relay = receiver as CallbackRelay
                val counters = argument as Counters
                // Synchronizes with writers of the counters before they are handed on.
                synchronized(counters) {}
                // The event time is computed for the period that is being read, not the one that
                // is playing, and goes with the counters in event 1020.
                val listener = relay.delegate as ComponentListener
                val analytics = listener.player.analytics
                val eventTime = analytics.eventTimeFor(analytics.periodQueue.readingPeriodId as MediaPeriodId)
                analytics.sendEvent(eventTime, 1020, TaggedHandler(eventTime, counters, 3))
            }
            28 -> {
                val context = receiver as FetchContext
                (argument as ResultConsumer).accept(context.snapshot())
            }
            else -> w2_2.a(receiver as BidTokenCallback, argument as BidTokenInfo)
