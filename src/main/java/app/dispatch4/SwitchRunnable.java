package app.dispatch4;

import android.app.job.JobParameters;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.Surface;

import androidx.appcompat.app.k0_2;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferFailureDiagnostics;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferLaunchResult;
import com.fenrivel.haloswan.ui.auth.AuthUiState;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.ViewModelTicket;
import com.vungle.ads.internal.persistence.FilePreferences;

import util.AssertUtil;
import util.DeviceInfo;

import http.ClickListener;
import http.ClientBuilder;
import http.HttpClient;
import http.HttpRequest;
import http.Response;
import http.ResponseBody;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import player.EventListener;
import player.Format2;
import player.PlaybackState;
import player.PlaybackTimeline;
import player.PlayerConstants;
import player.SourceEntry;
import player.StateUpdate;
import player.SubscriptionStateReader;
import player.SubscriptionTier;
import player.VideoSizeEvent;

import playback.PlayerSurfaceListener;
import playback.ScheduleConstants;

import video.VideoDimensions;

import decoder.DecoderReuseInfo;
import decoder.DecoderStats;

import analytics.AnalyticsDispatcher;
import analytics.AnalyticsTime;
import analytics.SimpleEventTask;

import source.MediaPeriodKey;
import source.PeriodId;

import audio.AudioOutput;

import api.ApiResponse;
import fonts.FontCallbackRelay;
import components.DeferredProvider;
import components.LazySetHolder;
import inject.ProviderHandler;
import inject.Settings2;
import tasks.TaskProcessor;
import deferred.ResultSink;
import executors.SettableTaskFuture;
import executors.ThreadConfig;
import actions.SuccessCallback;
import support.PlatformCallback;
import downloads.DownloadHelper;

import app.acquisition.AcquisitionHelper;
import app.adapters.DispatchHolder;
import app.adapters.ValueSource;
import app.auth.AuthManager;
import app.auth.EventTask;
import app.authflow.ResultListener;
import app.billing.BillingCallback;
import app.billing.HomeOfferLauncher;
import app.billing.PreflightResult;
import app.billing.TimeoutTask2;
import app.billing2.FutureHolder;
import app.billing2.HomeOfferSpec;
import app.billing2.Identity;
import app.callback.TaskCallback;
import app.glue.Callback;
import app.callbacks.MinLong;
import app.core2.TaggedHolder;
import app.handler.HandlerHolder;
import app.offer.state.OfferStateStore;
import installation.CheckoutStateHolder;
import util.functional.ServerRouteFetcher;

/**
 * A single Runnable whose opcode picks the action, with target and payload cast to the types that
 * case expects. A mismatched pair fails with ClassCastException only when run.
 */
public final class SwitchRunnable implements Runnable {
    public final int opcode;
    public final Object target;
    public final Object payload;

    public SwitchRunnable(int i, Object obj, Object obj2) {
        this.opcode = i;
        this.target = obj;
        this.payload = obj2;
    }

    /**
     * This overload always selects opcode 4.
     */
    public SwitchRunnable(TaggedHolder taggedHolder, Format2 format2, DecoderReuseInfo decoderReuseInfo) {
        this.opcode = 4;
        this.target = taggedHolder;
        this.payload = format2;
    }

    @Override
    public final void run() {
        switch (this.opcode) {
            case 0:
                SphericalGLSurfaceView sphericalGLSurfaceView = (SphericalGLSurfaceView) this.target;
                SurfaceTexture surfaceTexture = (SurfaceTexture) this.payload;
                SurfaceTexture surfaceTexture2 = sphericalGLSurfaceView.h;
                Surface surface = sphericalGLSurfaceView.i;
                Surface surface2 = new Surface(surfaceTexture);
                // The new surface is stored and handed to every listener before the old objects
                // are released. Otherwise a listener could keep drawing into a released surface.
                sphericalGLSurfaceView.h = surfaceTexture;
                sphericalGLSurfaceView.i = surface2;
                for (PlayerSurfaceListener surfaceListener : (CopyOnWriteArrayList<PlayerSurfaceListener>) sphericalGLSurfaceView.b) {
                    ScheduleConstants scheduleConstants = surfaceListener.owner;
                    int i = ScheduleConstants.LOAD_MARKER;
                    scheduleConstants.setOutputSurface(surface2);
                }
                // The values read before the swap are released here, and either may be null on the
                // first call.
                if (surfaceTexture2 != null) {
                    surfaceTexture2.release();
                }
                if (surface != null) {
                    surface.release();
                    return;
                }
                return;
            case 1:
                JobInfoSchedulerService jobInfoSchedulerService = (JobInfoSchedulerService) this.target;
                JobParameters jobParameters = (JobParameters) this.payload;
                int i2 = JobInfoSchedulerService.b;
                // Passing false to jobFinished tells the job scheduler not to reschedule this job.
                jobInfoSchedulerService.jobFinished(jobParameters, false);
                return;
            case 2:
                TaggedHolder taggedHolder = (TaggedHolder) this.target;
                VideoDimensions videoDimensions = (VideoDimensions) this.payload;
                EventListener eventListener = (EventListener) taggedHolder.listener;
                int i3 = DeviceInfo.SDK_LEVEL;
                eventListener.reader.listeners.sendEvent(25, new VideoSizeEvent(videoDimensions));
                return;
            case 3:
                TaggedHolder taggedHolder2 = (TaggedHolder) this.target;
                DecoderStats decoderStats = (DecoderStats) this.payload;
                // taking the lock makes the latest counter values visible
                synchronized (decoderStats) {
                }
                EventListener eventListener2 = (EventListener) taggedHolder2.listener;
                int i4 = DeviceInfo.SDK_LEVEL;
                SubscriptionStateReader subscriptionStateReader = eventListener2.reader;
                AnalyticsDispatcher analyticsDispatcher = subscriptionStateReader.analytics;
                AnalyticsTime eventTime = analyticsDispatcher.createEventTime((MediaPeriodKey) analyticsDispatcher.periodQueue.readingPeriod);
                analyticsDispatcher.dispatch(eventTime, 1020, new EventTask(eventTime, decoderStats, 4));
                // The current format is cleared after the event is dispatched, so the dispatched
                // task has already been built while the format was still set.
                subscriptionStateReader.currentFormat = null;
                return;
            case 4:
                TaggedHolder taggedHolder3 = (TaggedHolder) this.target;
                Format2 format2 = (Format2) this.payload;
                EventListener eventListener3 = (EventListener) taggedHolder3.listener;
                int i5 = DeviceInfo.SDK_LEVEL;
                SubscriptionStateReader subscriptionStateReader2 = eventListener3.reader;
                // The format is stored before the event is dispatched, so the event sees the new
                // format.
                subscriptionStateReader2.currentFormat = format2;
                AnalyticsDispatcher analyticsDispatcher2 = subscriptionStateReader2.analytics;
                analyticsDispatcher2.dispatch(analyticsDispatcher2.createLatestEventTime(), 1017, new SimpleEventTask(5));
                return;
            case 5:
                com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView sphericalGLSurfaceView2 = (com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView) this.target;
                SurfaceTexture surfaceTexture3 = (SurfaceTexture) this.payload;
                SurfaceTexture surfaceTexture4 = sphericalGLSurfaceView2.h;
                Surface surface3 = sphericalGLSurfaceView2.i;
                // Same ordering as the other surface swap: publish the new surface, switch every
                // listener to it, then release the old objects.
                Surface surface4 = new Surface(surfaceTexture3);
                sphericalGLSurfaceView2.h = surfaceTexture3;
                sphericalGLSurfaceView2.i = surface4;
                Iterator it = sphericalGLSurfaceView2.b.iterator();
                while (it.hasNext()) {
                    ((EventListener) it.next()).reader.setVideoOutput(surface4);
                }
                if (surfaceTexture4 != null) {
                    surfaceTexture4.release();
                }
                if (surface3 != null) {
                    surface3.release();
                    return;
                }
                return;
            case 6:
                com.vungle.ads.internal.load.k_2.a((com.vungle.ads.internal.load.l_2) this.target, (Throwable) this.payload);
                return;
            case 7:
                ServerRouteFetcher serverRouteFetcher = (ServerRouteFetcher) this.target;
                ApiResponse apiResponse = (ApiResponse) this.payload;
                TaskCallback taskCallback = serverRouteFetcher.delegate;
                if (serverRouteFetcher.isAvailable()) {
                    try {
                        Throwable error = apiResponse.error;
                        if (error == null) {
                            taskCallback.notifyResult((List) apiResponse.data, apiResponse);
                            return;
                        } else {
                            taskCallback.notifyFailed(apiResponse, error);
                            return;
                        }
                    } finally {
                        // Runs after notifyResult or notifyFailed, even if either of them throws.
                        // When isAvailable() is false, the delegate gets no callback at all.
                        taskCallback.notifyStarted(apiResponse);
                    }
                } else {
                    return;
                }
            case 8:
                ((FontCallbackRelay) this.target).onFontLoaded((Typeface) this.payload);
                return;
            case 9:
                SubscriptionStateReader subscriptionStateReader3 = (SubscriptionStateReader) this.target;
                StateUpdate stateUpdate = (StateUpdate) this.payload;
                // Acknowledgements are subtracted first, and the update is applied only once this
                // count reaches zero. A discontinuity or change reason seen on an earlier update
                // is kept in the fields, so it still takes effect when a later update brings the
                // count to zero.
                int i6 = subscriptionStateReader3.pendingAcks - stateUpdate.ackCount;
                subscriptionStateReader3.pendingAcks = i6;
                if (stateUpdate.hasDiscontinuity) {
                    subscriptionStateReader3.discontinuityReason = stateUpdate.discontinuityReason;
                    subscriptionStateReader3.hasDiscontinuity = true;
                }
                if (stateUpdate.hasReasonChange) {
                    subscriptionStateReader3.changeReason = stateUpdate.changeReason;
                }
                if (i6 == 0) {
                    PlaybackTimeline timeline = stateUpdate.state.timeline;
                    // When the timeline goes from non-empty to empty, the masked index and
                    // position are reset so no stale seek target survives.
                    if (!subscriptionStateReader3.playbackState.timeline.isEmpty() && timeline.isEmpty()) {
                        subscriptionStateReader3.maskingIndex = -1;
                        subscriptionStateReader3.maskingPositionMs = 0;
                    }
                    if (!timeline.isEmpty()) {
                        List asList = Arrays.asList(((PlayerConstants) timeline).timelines);
                        // Each source entry takes the timeline at the same index, so both lists
                        // must have the same length.
                        AssertUtil.checkState(asList.size() == subscriptionStateReader3.sourceEntries.size());
                        for (int i7 = 0; i7 < asList.size(); i7++) {
                            ((SourceEntry) subscriptionStateReader3.sourceEntries.get(i7)).timeline = (PlaybackTimeline) asList.get(i7);
                        }
                    }
                    boolean z = true;
                    long j;
                    if (subscriptionStateReader3.hasDiscontinuity) {
                        // A discontinuity is reported only if the period or the position really
                        // changed. If the same period is requested at the current position, it is
                        // treated as no discontinuity.
                        boolean z2 = !stateUpdate.state.periodId.equals(subscriptionStateReader3.playbackState.periodId) || stateUpdate.state.requestedPositionUs != subscriptionStateReader3.playbackState.positionUs;
                        if (!z2) {
                            z = false;
                        }
                        if (!z) {
                            // This sentinel means no discontinuity position is passed on.
                            j = -9223372036854775807L;
                        } else if (timeline.isEmpty() || stateUpdate.state.periodId.isAd()) {
                            // Empty timelines and ad periods have no period lookup, so the
                            // requested position is passed on unchanged.
                            j = stateUpdate.state.requestedPositionUs;
                        } else {
                            PlaybackState playbackState = stateUpdate.state;
                            PeriodId periodId = playbackState.periodId;
                            long j2 = playbackState.requestedPositionUs;
                            Object obj = periodId.periodUid;
                            SubscriptionTier subscriptionTier = subscriptionStateReader3.period;
                            timeline.getPeriod(obj, subscriptionTier);
                            // The requested position is made relative to the window by adding the
                            // period's offset. For example, a requested 2,000,000 us with
                            // positionInWindowUs of 500,000 gives 2,500,000 us.
                            j = j2 + subscriptionTier.positionInWindowUs;
                        }
                    } else {
                        z = false;
                        j = -9223372036854775807L;
                    }
                    // Cleared before notifying, so the next batch of updates starts without a
                    // pending discontinuity.
                    subscriptionStateReader3.hasDiscontinuity = false;
                    subscriptionStateReader3.updatePlaybackState(stateUpdate.state, 1, subscriptionStateReader3.changeReason, z, subscriptionStateReader3.discontinuityReason, j);
                    return;
                }
                return;
            case 10:
                DeferredProvider deferredProvider = (DeferredProvider) this.target;
                Settings2 settings2 = (Settings2) this.payload;
                // provide() may succeed only once. A second call finds a delegate already set and
                // throws.
                if (deferredProvider.delegate == DeferredProvider.EMPTY) {
                    ProviderHandler providerHandler;
                    synchronized (deferredProvider) {
                        providerHandler = deferredProvider.handler;
                        deferredProvider.handler = null;
                        deferredProvider.delegate = settings2;
                    }
                    // The handler runs outside the lock, so its callbacks can call back into the
                    // provider without holding the monitor.
                    providerHandler.handle(settings2);
                    return;
                }
                throw new IllegalStateException("provide() can be called only once.");
            case 11:
                LazySetHolder lazySetHolder = (LazySetHolder) this.target;
                Settings2 settingsProvider = (Settings2) this.payload;
                synchronized (lazySetHolder) {
                    // While values is null, providers are queued unresolved. After that, each one
                    // is resolved with get() right away.
                    if (lazySetHolder.values == null) {
                        lazySetHolder.pending.add(settingsProvider);
                    } else {
                        lazySetHolder.values.add(settingsProvider.get());
                    }
                }
                return;
            case 12:
                ((FirebaseAnalytics) this.target).logEvent("vpn_subscription_checkout_completed", (Bundle) this.payload);
                return;
            case 13:
                Callback callback = (Callback) this.target;
                String str = (String) this.payload;
                callback.consumer.accept(str);
                return;
            case 14:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.target;
                Callback callback2 = (Callback) this.payload;
                // compareAndSet lets only the first runnable sharing this flag invoke the
                // consumer. Later ones do nothing.
                if (atomicBoolean.compareAndSet(false, true)) {
                    callback2.consumer.accept(null);
                    return;
                }
                return;
            case 15:
                String str2 = (String) this.target;
                AcquisitionHelper acquisitionHelper = (AcquisitionHelper) this.payload;
                String str3 = "TUN_HTTP_FAILED";
                ClientBuilder clientBuilder = new ClientBuilder();
                TimeUnit timeUnit = TimeUnit.SECONDS;
                clientBuilder.connectTimeout(6L, timeUnit);
                clientBuilder.readTimeout(6L, timeUnit);
                clientBuilder.writeTimeout(6L, timeUnit);
                // A single 6-second limit per phase with no retry keeps each probe bounded.
                // "Connection: close" stops a pooled connection from being reused by later probes.
                clientBuilder.retryOnFailure = false;
                HttpClient httpClient = new HttpClient(clientBuilder);
                ClickListener clickListener = new ClickListener();
                clickListener.header("Connection", "close");
                clickListener.get();
                clickListener.url(str2);
                HttpRequest httpRequest = new HttpRequest(clickListener);
                long currentTimeMillis = System.currentTimeMillis();
                try {
                    Response execute = FirebasePerfOkHttpClient.execute(httpClient.newCall(httpRequest));
                    try {
                        if (execute.successful) {
                            ResponseBody responseBody = execute.body;
                            if (responseBody != null) {
                                // The body is read fully, so the measured time covers the whole
                                // response and not just the headers.
                                responseBody.bytes();
                            }
                            long currentTimeMillis2 = System.currentTimeMillis() - currentTimeMillis;
                            ((AtomicBoolean) acquisitionHelper.store).set(true);
                            ((AtomicLong) acquisitionHelper.cache).accumulateAndGet(Math.max(0L, currentTimeMillis2), new MinLong());
                            ((CountDownLatch) acquisitionHelper.holder).countDown();
                        } else {
                            // A non-success HTTP status is reported as the generic failure with no
                            // message.
                            AcquisitionHelper.completeWith(acquisitionHelper, "TUN_HTTP_FAILED", null);
                        }
                    } catch (Throwable th) {
                        if (execute != null) {
                            try {
                                execute.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                        }
                        throw th;
                    }
                    execute.close();
                    return;
                } catch (Exception e) {
                    // A null message becomes empty and falls through to TUN_HTTP_FAILED. The
                    // checks run in order, so a message that mentions both "dns" and "timeout" is
                    // classified as DNS.
                    String lowerCase = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
                    if (lowerCase.contains("dns") || lowerCase.contains("lookup") || lowerCase.contains("resolve")) {
                        str3 = "TUN_DNS_FAILED";
                    } else if (lowerCase.contains("tls") || lowerCase.contains("x509") || lowerCase.contains("certificate")) {
                        str3 = "TUN_TLS_FAILED";
                    } else if (lowerCase.contains("timeout") || lowerCase.contains("deadline")) {
                        str3 = "TUN_TIMEOUT";
                    }
                    AcquisitionHelper.completeWith(acquisitionHelper, str3, e.getMessage());
                    return;
                }
            case 16:
                FilePreferences.a((File) this.target, (HashMap) this.payload);
                return;
            case 17:
                ((TaskProcessor) this.target).handle((HandlerHolder) this.payload);
                return;
            case 18:
                ValueSource valueSource = (ValueSource) this.target;
                ((ResultSink) this.payload).accept(valueSource.value());
                return;
            case 19:
                ThreadConfig threadConfig = (ThreadConfig) this.target;
                Runnable runnable = (Runnable) this.payload;
                // Priority and StrictMode policy are applied to the current thread before the task
                // runs. With a null policy, the thread keeps its existing one.
                android.os.Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            case 20:
                Callable callable = (Callable) this.target;
                SettableTaskFuture settableFuture = (SettableTaskFuture) ((FutureHolder) this.payload).future;
                try {
                    // A result completes the future, and a checked or runtime exception fails it
                    // instead of escaping the runnable.
                    settableFuture.complete(callable.call());
                    return;
                } catch (Exception e2) {
                    settableFuture.fail(e2);
                    return;
                }
            case 21:
                LevelPlayNativeAd.e((LevelPlayNativeAd) this.target, (IronSourceError) this.payload);
                return;
            case 22:
                PayManager payManager = (PayManager) this.target;
                HomeOfferLauncher homeOfferLauncher = (HomeOfferLauncher) this.payload;
                payManager.getClass();
                if (homeOfferLauncher.finished) {
                    return;
                }
                // Only one launcher stays active. The previous one is abandoned, and the new one
                // gets a strictly increasing stamp so later callbacks can tell which launch they
                // belong to.
                HomeOfferLauncher homeOfferLauncher2 = payManager.activeHomeOffer;
                if (homeOfferLauncher2 != null) {
                    homeOfferLauncher2.abandon();
                }
                long j3 = payManager.homeOfferStamp + 1;
                payManager.homeOfferStamp = j3;
                homeOfferLauncher.launchStamp = j3;
                payManager.activeHomeOffer = homeOfferLauncher;
                PayManager payManager2 = homeOfferLauncher.billing;
                HomeOfferSpec homeOfferSpec = homeOfferLauncher.analyticsSource;
                HomeOfferLaunchResult.Status homeOfferLaunchResult$Status = HomeOfferLaunchResult.Status.STALE_IDENTITY;
                OfferStateStore offerStateStore = homeOfferLauncher.analyticsLogger;
                // The checks run in a fixed order: spec, preflight decision, auth state, preflight
                // age, identity, activity. The first failure ends the launch with its own reason.
                if (homeOfferLauncher.checkEligibility()) {
                    if (!homeOfferSpec.isComplete()) {
                        homeOfferLauncher.completeWithStatus(HomeOfferLaunchResult.Status.INVALID_SPEC);
                        return;
                    }
                    PreflightResult preflightResult = homeOfferLauncher.preflightResult;
                    if (preflightResult.decision != PurchasePreflightPolicy.Decision.ALLOW) {
                        offerStateStore.setFailureReason("preflight_expired");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    }
                    AuthManager authManager = AuthManager.getInstance();
                    if (authManager.currentGeneration() != preflightResult.userId || authManager.isLoggedIn() != preflightResult.signedIn) {
                        offerStateStore.setFailureReason("preflight_expired");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    }
                    // SystemClock.elapsedRealtime() counts from boot. A negative difference means
                    // the timestamp did not come from this clock's timeline, so it counts as
                    // expired just like an old one. For example, a timestamp of 10,000 read at
                    // 75,000 gives 65,000, which is over the 60,000 ms limit.
                    long elapsedRealtime = SystemClock.elapsedRealtime() - preflightResult.timestamp;
                    if (elapsedRealtime < 0 || elapsedRealtime > 60000) {
                        offerStateStore.setFailureReason("preflight_expired");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    } else if (!homeOfferSpec.identity.equals(Identity.fromSession())) {
                        offerStateStore.setFailureReason("identity_changed");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    } else if (homeOfferLauncher.resumedActivity() == null) {
                        offerStateStore.setFailureReason("activity_unavailable");
                        homeOfferLauncher.completeWithStatus(homeOfferLaunchResult$Status);
                        return;
                    } else {
                        // The timeout is posted before connecting, so a connection that never
                        // calls back still ends the launch after 45 seconds. If ensureConnected
                        // throws, the timeout is already scheduled.
                        TimeoutTask2 timeoutTask2 = new TimeoutTask2(homeOfferLauncher, 1);
                        homeOfferLauncher.timeoutTask = timeoutTask2;
                        payManager2.mainHandler.postDelayed(timeoutTask2, 45000L);
                        try {
                            offerStateStore.setStage(HomeOfferFailureDiagnostics.Stage.BILLING_READY);
                            payManager2.ensureConnected(new BillingCallback(homeOfferLauncher, 1), false);
                            return;
                        } catch (RuntimeException e3) {
                            homeOfferLauncher.onInternalError(e3, "connect");
                            return;
                        }
                    }
                } else {
                    return;
                }
            case 23:
                AtomicBoolean atomicBoolean2 = (AtomicBoolean) this.target;
                SuccessCallback successCallback = (SuccessCallback) this.payload;
                // Guarantees at most one run of the callback across all runnables sharing this
                // flag.
                if (atomicBoolean2.compareAndSet(false, true)) {
                    successCallback.run();
                    return;
                }
                return;
            case 24:
                com.vungle.ads.internal.platform.c_2.a((com.vungle.ads.internal.platform.c_2) this.target, (PlatformCallback) this.payload);
                return;
            case 25:
                CheckoutStateHolder checkoutStateHolder = (CheckoutStateHolder) this.target;
                DecoderStats decoderStats2 = (DecoderStats) this.payload;
                // Empty block taken for the same visibility reason as in opcode 3.
                synchronized (decoderStats2) {
                }
                EventListener eventListener4 = (EventListener) checkoutStateHolder.listener;
                int i8 = DeviceInfo.SDK_LEVEL;
                AnalyticsDispatcher analyticsDispatcher3 = eventListener4.reader.analytics;
                analyticsDispatcher3.dispatch(analyticsDispatcher3.createEventTime((MediaPeriodKey) analyticsDispatcher3.periodQueue.readingPeriod), 1013, new SimpleEventTask(11));
                return;
            case 26:
                AudioTrack audioTrack = (AudioTrack) this.target;
                k0_2 releaseSignal = (k0_2) this.payload;
                try {
                    audioTrack.flush();
                    audioTrack.release();
                } finally {
                    releaseSignal.m();
                    synchronized (AudioOutput.releaseLock) {
                        int i9 = AudioOutput.pendingReleaseCount - 1;
                        AudioOutput.pendingReleaseCount = i9;
                        // The shared executor is shut down and cleared under the lock only when
                        // the last pending release finishes.
                        if (i9 == 0) {
                            AudioOutput.releaseExecutor.shutdown();
                            AudioOutput.releaseExecutor = null;
                        }
                    }
                }
                return;
            case 27:
                DownloadHelper downloadHelper = (DownloadHelper) this.target;
                DownloadService._access$300((DownloadService) this.payload, downloadHelper.manager.downloads);
                return;
            case 28:
                ((ResultListener) this.target).onError((DispatchHolder) this.payload);
                return;
            default:
                ViewModelTicket viewModelTicket = (ViewModelTicket) this.target;
                JalsaNoViewModel jalsaNoViewModel = viewModelTicket.viewModel;
                // The result applies only if the ticket's token is still the view model's current
                // generation. Tickets from superseded requests are dropped.
                if (jalsaNoViewModel.isCurrentGeneration(viewModelTicket.token)) {
                    AuthUiState currentState = jalsaNoViewModel.currentState();
                    // Keeps the rest of the state, sets the Boolean field to false, and shows the
                    // generic unknown-error message.
                    jalsaNoViewModel.uiState.setValue(currentState.copy(null, Boolean.FALSE, R.string.native_auth_unknown_error, 0, null, null));
                    return;
                }
                return;
        }
    }
}
