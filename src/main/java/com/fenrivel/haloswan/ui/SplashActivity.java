/*
 * Runs the launch screen. It chooses between an ad path (checkAndProceed) and proceeding directly
 * (requestProceed) from country and request-mode checks, animates the logo, may show one splash ad
 * and finally schedules the reveal. Progress lives in a shared ScreenState whose flags
 * (allowNavigate, proceeded, animating, fadeScheduled and others) guard each stage, and
 * updateAnimation re-checks them whenever resume, focus or a proceed request changes them. Delayed
 * work goes through one main-thread handler, whose pending runnables are removed by onPause, focus
 * loss and onDestroy.
 */
package com.fenrivel.haloswan.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.window.SplashScreen;

import androidx.recyclerview.widget.m_2;

import org.greenrobot.eventbus.Subscribe;
import backpress.BackPressedCallback;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;

import adloader.AdLoader;
import app.ads.AdManager;
import app.ads.SplashFlowStep;
import app.ads2.AdBaseView;
import adstats.AdStats;
import app.callbacks.SchedulePool;
import handlers.ScreenState;
import app.ui.handlers.SplashActivityHolder;
import app.ui.handlers.SplashDrawListener;
import app.ui.handlers.SplashExitListener;
import app.ui.handlers.SplashRunnable;
import insets.WindowInsetsListener;
import app.server.ServerSelector;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.CountryRules;
import app.teltetor.VpnManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import androidx.core.view.ViewCompat;

public class SplashActivity extends BaseActivity {

    // ================================= Fields =================================

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True when the intent carries the boolean extra from_activity. It blocks the fresh-launch
     * navigation path in requestProceed and narrows when checkAndProceed takes the ad path.
     */
    public boolean fromActivity = false;

    public ImageView logoView;
    public AnimatorSet animatorSet;
    public SplashDrawListener drawListener;
    public boolean firstFrameDrawn;

    /**
     * hideRunnable and revealRunnable are kept as fields so removeCallbacks can match the same
     * instances in onPause and on focus loss.
     */
    public final SplashRunnable hideRunnable = new SplashRunnable(this, 1);
    public final SplashRunnable timeoutRunnable = new SplashRunnable(this, 2);
    public final SplashRunnable revealRunnable = new SplashRunnable(this, 3);

    // ================================= Init =================================

    @Override
    public final void setLayout() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    public final void initViews() {
        logoView = (ImageView) findViewById(R.id.ivLogo);

        fromActivity = getIntent() != null && getIntent().getBooleanExtra("from_activity", false);
        screenState = new ScreenState();
        // skipSplash is the inverse of useSplashScreen, which onCreate sets; while skipSplash is
        // true, updateAnimation never schedules hideRunnable.
        screenState.skipSplash = !useSplashScreen;

        // On a fresh launch navigation is allowed at once; otherwise allowNavigate stays false
        // until checkAndProceed sets it.
        if (!fromActivity) {
            AppRuntimeHelper.getAdListHolder();
            screenState.allowNavigate = true;
        }
    }

    @Override
    public final void bindListeners() {
    }

    @Override
    public final void finish() {
        // Guards against a second finish, and overridePendingTransition(0, 0) suppresses the exit
        // transition.
        if (isFinishing() || isDestroyed()) return;
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public final void initData() {
        // The back callback is tied to this activity's lifecycle. The next statement adds
        // taskListener to the shared init holder's listener list, and onDestroy removes it again,
        // so the holder does not keep a destroyed activity.
        getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(true, 2));

        ((ArrayList) AppRuntimeHelper.getInitHolder().listeners).add(taskListener);

        // fromActivity is read again here from the current intent.
        if (getIntent() != null)
            fromActivity = getIntent().getBooleanExtra("from_activity", false);

        // The initial task runs on the shared executor, off the main thread.
        SplashRunnable initTask = new SplashRunnable(this, 4);
        SchedulePool.executor.execute(initTask);

        // A disallowed country goes to checkAndProceed if it is blocked, in the blocked set, or
        // requestMode is not 6; only a disallowed country with requestMode 6 proceeds directly. An
        // allowed country proceeds directly unless requestMode is 6, and then the age of
        // lastSeenMs decides.
        if (!VpnManager.getInstance().isAllowedCountry()) {
            if (VpnManager.getInstance().isBlockedCountry()) {
                checkAndProceed();
            } else if (VpnManager.getInstance().isInBlockedSet()) {
                checkAndProceed();
            } else if (VpnManager.getInstance().requestMode != 6) {
                checkAndProceed();
            } else {
                requestProceed();
            }
        } else if (VpnManager.getInstance().isAllowedCountry() && VpnManager.getInstance().requestMode == 6) {
            AppRuntimeHelper.getAdListHolder();

            CountryRules checker = CountryRules.getInstance();

            // Example: lastSeenMs 30000 ms ago gives aYearAgo false and a direct proceed; 60000 ms
            // or more gives the ad path.
            long ago = System.currentTimeMillis() - checker.lastSeenMs.get();
            boolean aYearAgo = ago >= 60000L;

            if (aYearAgo) {
                checkAndProceed();
            } else {
                requestProceed();
            }
        } else {
            requestProceed();
        }

        // canIgnoreTimerCheckLogic is cleared only after the branch above, so checkAndProceed still reads its earlier
        // value.
        CountryRules resetter = CountryRules.getInstance();
        resetter.canIgnoreTimerCheckLogic.set(false);
    }

    public final SplashActivityHolder taskListener = new SplashActivityHolder(this);

    // ================================= Lifecycle ================================

    public boolean hideScheduled;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // the system splash screen is only used on a fresh launch, not when opened from another screen
        useSplashScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                savedInstanceState == null &&
                isTaskRoot() &&
                (getIntent() == null || !getIntent().getBooleanExtra("from_activity", false));
        // The theme is set before super.onCreate so the views inflated afterwards use it.
        setTheme(R.style.HaloSwanTheme_Dark);

        super.onCreate(savedInstanceState);

        // Padding on the content root is cleared and an insets listener is installed;
        // requestApplyInsets then asks for a fresh dispatch so the listener receives the current
        // insets.
        View splashContent = findViewById(android.R.id.content);
        splashContent.setPadding(0, 0, 0, 0);

        WindowInsetsListener insetsListener = new WindowInsetsListener(7);
        ViewCompat.setOnApplyWindowInsetsListener(splashContent, insetsListener);

        splashContent.requestApplyInsets();

        // The draw listener is attached to the logo's view tree; per pendingCheck it posts
        // timeoutRunnable. removeDrawListener detaches it in onDestroy.
        drawListener = new SplashDrawListener(this);
        logoView.getViewTreeObserver().addOnDrawListener(drawListener);

        // The exit listener is set only when the system splash screen is in use, which needs API
        // 31 (S) or later.
        if (useSplashScreen) {
            final SplashScreen splashScreen = getSplashScreen();

            SplashExitListener exitListener = new SplashExitListener(this);
            splashScreen.setOnExitAnimationListener(exitListener);
        }
    }

    @SuppressWarnings("Deprecated")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request code 100 resumes the flow through requestProceed, whatever the
        // resultCode.
        if (requestCode == 100) {
            requestProceed();
        }
    }


    @Override
    public final void onDestroy() {
        // destroyed is set first so any state check made during teardown sees it.
        // removeCallbacksAndMessages(null) drops every pending runnable on this handler, including
        // timeoutRunnable.
        screenState.destroyed = true;
        handler.removeCallbacksAndMessages(null);

        removeDrawListener();
        cancelAnimation();

        ((ArrayList) AppRuntimeHelper.getInitHolder().listeners).remove(taskListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object object) {
    }

    @Override
    public final void onPause() {
        // Clearing resumed, fadeScheduled and hideScheduled and removing both runnables lets
        // updateAnimation schedule them again on the next resume. The animator is paused rather
        // than cancelled, so it can continue later.
        screenState.resumed = false;
        screenState.fadeScheduled = false;
        handler.removeCallbacks(hideRunnable);
        this.hideScheduled = false;

        handler.removeCallbacks(revealRunnable);

        if (animatorSet != null && animatorSet.isStarted())
            animatorSet.pause();

        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        AdManager.getInstance().setActivity(this);
        screenState.resumed = true;
        updateAnimation();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // screenState is created in initViews, so focus changes that arrive before then are
        // ignored.
        if (screenState == null) return;

        // Losing focus cancels the pending hide; regaining focus lets updateAnimation reschedule
        // it.
        if (!hasFocus) {
            handler.removeCallbacks(hideRunnable);
            hideScheduled = false;
            return;
        }

        updateAnimation();
    }

    public static final int DEFAULT_ANIM_STATE;

    static {
        DEFAULT_ANIM_STATE = 0;
    }

    /**
     * Called from resume, focus changes, requestProceed and checkAndProceed, so each stage below
     * is guarded by flags. In order, it schedules the hide, starts or resumes the logo bounce,
     * tries one splash ad, then schedules the reveal.
     */
    public final void updateAnimation() {

        if (isFinishing() || isDestroyed()) return;

        // hideRunnable is posted 1000 ms out only while the activity is focused and resumed, the
        // window is ready and the splash is not skipped. hideScheduled blocks a second post until
        // onPause or focus loss clears it.
        if (hasWindowFocus() && !screenState.destroyed && !screenState.skipSplash && screenState.resumed && screenState.windowReady && !this.hideScheduled) {
            this.hideScheduled = true;
            handler.postDelayed(hideRunnable, 1000);
        }

        final ScreenState progressState = screenState;

        // The bounce starts only once. animating is set before the animator is built, so calls
        // made while it runs take the resume branch instead. Timing: scale goes from 1 to 1.5 in
        // 650 ms linearly, then back to 1 in 750 ms decelerating, 1400 ms in all.
        if (progressState.isReady() && !progressState.proceeded && progressState.allowNavigate && !progressState.animating) {
            progressState.animating = true;
            cancelAnimation();

            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.5f);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.5f);
            PropertyValuesHolder pvhX_rev = PropertyValuesHolder.ofFloat("scaleX", 1.5f, 1f);
            PropertyValuesHolder pvhY_rev = PropertyValuesHolder.ofFloat("scaleY", 1.5f, 1f);

            ObjectAnimator bounceUp = ObjectAnimator.ofPropertyValuesHolder(logoView, pvhX, pvhY);
            bounceUp.setDuration(650);
            bounceUp.setInterpolator(new LinearInterpolator());

            ObjectAnimator bounceDown = ObjectAnimator.ofPropertyValuesHolder(logoView, pvhX_rev, pvhY_rev);
            bounceDown.setDuration(750);
            bounceDown.setInterpolator(new DecelerateInterpolator());

            animatorSet = new AnimatorSet();
            animatorSet.playSequentially(bounceUp, bounceDown);

            logoView.setVisibility(View.VISIBLE);

            animatorSet.addListener(new m_2(this));
            animatorSet.start();
        } else if (progressState.isReady() && progressState.animating && !progressState.animationDisabled && ValueAnimator.areAnimatorsEnabled()) {
            Animator currentAnim = animatorSet;
            if (currentAnim != null) {
                if (currentAnim.isPaused()) {
                    currentAnim.resume();
                } else if (!currentAnim.isStarted()) {
                    currentAnim.start();
                }
            }
        }

        final ScreenState waitState = screenState;

        // awaitingAdLoad is cleared before the attempt, so a failed show is not retried on later
        // calls.
        if (awaitingAdLoad && waitState.isReady() && !waitState.proceeded) {
            awaitingAdLoad = false;

            AppRuntimeHelper helper = AppRuntimeHelper.getInitHolder();

            SplashFlowStep stepRef = new SplashFlowStep(this);
            boolean adShowFlag;

            // Paid access skips ads entirely and falls through to the proceed check below.
            if (VpnManager.getInstance().isPaidAccess()) {
                adShowFlag = false;
            } else {


                int[] SPLASH_TYPES = {4};
                int[] NETWORK_TYPES = {2, 3};

                ArrayList<AdBaseView> adScrIMAT = new ArrayList<>();
                adScrIMAT = AdManager.getInstance().getAds(SPLASH_TYPES);

                ArrayList<AdBaseView> gotScrIMAT = new ArrayList<>();
                // AdLoader is asked for the NETWORK_TYPES list for allowed, blocked or blocked-set
                // countries, and for SPLASH_TYPES otherwise.
                if (VpnManager.getInstance().isAllowedCountry()) {
                    gotScrIMAT = AdLoader.getInstance().getAds(NETWORK_TYPES);
                } else if (VpnManager.getInstance().isBlockedCountry()) {
                    gotScrIMAT = AdLoader.getInstance().getAds(NETWORK_TYPES);
                } else if (VpnManager.getInstance().isInBlockedSet()) {
                    gotScrIMAT = AdLoader.getInstance().getAds(NETWORK_TYPES);
                } else {
                    gotScrIMAT = AdLoader.getInstance().getAds(SPLASH_TYPES);
                }

                ArrayList<AdBaseView> validScrIMAT = new ArrayList<>();

                // Both lists are merged only for a blocked country, an allowed country with
                // requestMode 6, or a disallowed country with requestMode not 6. In every other
                // case validScrIMAT stays empty.
                if (VpnManager.getInstance().isBlockedCountry() || VpnManager.getInstance().isInBlockedSet()) {
                    if (VpnManager.getInstance().isBlockedCountry()) {
                    }
                    if (VpnManager.getInstance().isInBlockedSet()) {
                    }
                    validScrIMAT.addAll(adScrIMAT);
                    validScrIMAT.addAll(gotScrIMAT);
                } else if (VpnManager.getInstance().isAllowedCountry() && VpnManager.getInstance().requestMode == 6) {

                    validScrIMAT.addAll(adScrIMAT);
                    validScrIMAT.addAll(gotScrIMAT);
                } else if (!VpnManager.getInstance().isAllowedCountry() && VpnManager.getInstance().requestMode != 6) {

                    validScrIMAT.addAll(adScrIMAT);
                    validScrIMAT.addAll(gotScrIMAT);
                }

                // A null pick means no ad. Only subtypes 0 and 3 lead to a show call, through
                // AdManager and AdLoader respectively; subtype 2 and any other value count as not
                // shown.
                AdBaseView finalRef = AppRuntimeHelper.pickBestAd(validScrIMAT);
                boolean final_start_ad = finalRef != null;

                if (final_start_ad) {
                    int refType = finalRef.adSubtype;
                    if (refType == 0) {
                        adShowFlag = AdManager.getInstance().showAd(finalRef, stepRef);
                    } else if (refType == 2) {
                        AdStats.getInstance();
                        adShowFlag = false;
                    } else if (refType == 3) {
                        adShowFlag = AdLoader.getInstance().showAd(finalRef, stepRef);
                    } else {
                        adShowFlag = false;
                    }
                } else {
                    adShowFlag = false;
                }

                if (adShowFlag) {
                    // The show is recorded only when the show call returned true.
                    ServerSelector.recordAdShow();
                }
            }
            // Without a shown ad the flow continues here; when an ad was shown, this method does
            // not call requestProceed.
            if (!adShowFlag && screenState.isReady() && !screenState.proceeded) {
                requestProceed();
            }
        }

        final ScreenState finalState = screenState;
        // Once proceeded, revealRunnable is posted 200 ms out. fadeScheduled limits it to one post
        // until onPause clears the flag.
        boolean postDelayState = finalState.isReady() && finalState.proceeded && !finalState.fadeScheduled && !finalState.animationDisabled;
        if (postDelayState) {
            finalState.fadeScheduled = true;
        }


        if (postDelayState) {
            handler.postDelayed(revealRunnable, 200);
        }
    }

    public boolean awaitingAdLoad = false;

    /**
     * Off the main thread, a SplashRunnable is posted to the main-thread handler instead and this
     * call returns, so the code below runs only on the main thread.
     */
    public final void requestProceed() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SplashRunnable r = new SplashRunnable(this, 0);
            handler.post(r);
            return;
        }

        if (isFinishing() || isDestroyed()) return;

        final ScreenState guard = screenState;

        // A fresh launch that may navigate and has not yet done so only sets navigateAfterDraw and
        // re-runs updateAnimation; proceeded is not set on this path. Otherwise proceeded is set
        // once, which lets updateAnimation schedule the reveal.
        if ((!fromActivity && guard.allowNavigate && !guard.navigated && !guard.destroyed)) {
            navigateAfterDraw = true;
            updateAnimation();
            return;
        }

        if (!guard.destroyed && !guard.proceeded) {
            guard.proceeded = true;
            updateAnimation();
        }
    }

    public boolean navigateAfterDraw = false;

    /**
     * Set by the draw listener when it posts timeoutRunnable, so later frames do not post it
     * again.
     */
    public boolean pendingCheck;

    /**
     * Example: a fresh launch always gets show_AD true. When opened from another screen, a paid
     * user or a cleared canIgnoreTimerCheckLogic gives false. The ad path preloads ads and lets
     * updateAnimation continue; the other path proceeds directly. Both paths set allowNavigate
     * first.
     */
    public final void checkAndProceed() {
        AppRuntimeHelper.getAdListHolder();

        // opened from another screen: only when not paid and the country flag is set
        boolean show_AD = !(fromActivity && VpnManager.getInstance().isPaidAccess()
                || !CountryRules.getInstance().canIgnoreTimerCheckLogic.get() && fromActivity);

        CountryRules.getInstance().canIgnoreTimerCheckLogic.get();

        if (show_AD) {
            AppRuntimeHelper.getInitHolder().preloadAds();
            screenState.allowNavigate = true;
            updateAnimation();
        } else {
            screenState.allowNavigate = true;
            requestProceed();
        }
    }

    public final void removeDrawListener() {
        // isAlive is checked because removing a listener from a dead ViewTreeObserver throws.
        // Clearing drawListener makes a second call a no-op.
        if (drawListener != null && logoView.getViewTreeObserver().isAlive()) {
            logoView.getViewTreeObserver().removeOnDrawListener(drawListener);
        }
        drawListener = null;
    }

    /**
     * Also runs before a new bounce is built. Listeners are removed before cancel so cancelling
     * does not fire their callbacks, and scale is reset because cancel leaves the logo at whatever
     * scale it had reached.
     */
    public final void cancelAnimation() {
        awaitingAdLoad = false;
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            animatorSet = null;
        }
        logoView.setScaleX(1f);
        logoView.setScaleY(1f);
    }


    /**
     * Created in initViews; the lifecycle methods other than onWindowFocusChanged use it without a
     * null check.
     */
    public ScreenState screenState;
    /**
     * Set in onCreate; initViews derives skipSplash from it.
     */
    public boolean useSplashScreen;
}
