/*
 * Renders the account and subscription screen: who is signed in, which plan the account or device
 * holds, renewal or grace notes, and controls to sign in, sign out, set a password or manage a
 * subscription. Data flows from the SubscriptionViewModel's applyCachedState LiveData, observed in
 * onCreate, into bindState, which rewrites every view from one PurchaseSnapshot plus the
 * AuthManager session; EventBus entitlement events rebind from the cached value. onResume asks the
 * view model to refresh and schedules its refreshRunnable after 60 seconds, and onPause cancels
 * it. Sign-in goes through an activity-result launcher guarded by authInProgress, and openUrl sets
 * refreshAfterManage so the next resume passes it to refresh.
 */
package com.fenrivel.haloswan.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import app.auth.AuthManager
import app.auth.SubscriptionInfo2 as SubscriptionInfo

import app.util.AppUtils

import app.factory.HaloUtils

import app.pendinglink.SubscriptionCache

import clicks.BoundClickListener

import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi
import com.fenrivel.haloswan.pay.SubscriptionGracePresentation
import com.fenrivel.haloswan.pay.TierResolver
import com.fenrivel.haloswan.ui.auth.JalsaNoActivity

import app.util3.AppUtils as DateLabels

import pay.model.EntitlementsChanged
import pay.model.SessionKicked

import insets.EdgeToEdgeHelper

import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.HashSet
import java.util.Locale

import app.callbacks.LanguageUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import password.PasswordModes

import app.ui.handlers.PurchaseSnapshot
import app.ui.handlers.SubscriptionViewModel
import app.ui.handlers.UserProfileClickListener
import app.ui.handlers.UserProfileResultCallback



import app.teltetor.VpnManager

/**
 * View fields are lateinit and assigned in onCreate before the LiveData observer is registered, so
 * bindState never runs against unset views.
 */
class UserProfileActivity : AppCompatActivity() {

    lateinit var emailText: TextView
    lateinit var tierText: TextView
    lateinit var currentPlanText: TextView
    lateinit var planValidUntilText: TextView
    lateinit var accountErrorText: TextView
    lateinit var deviceMembershipText: TextView
    lateinit var otherAccountMembershipText: TextView
    lateinit var changePasswordView: TextView
    lateinit var accountActionsLayout: View
    lateinit var signInButton: View
    lateinit var signOutButton: View
    lateinit var accountOtherLayout: View
    lateinit var signInFooter: View
    lateinit var signOutFooter: View
    lateinit var progressView: View
    lateinit var manageSubscriptionView: View
    /**
     * Nullable although onCreate always assigns it; bindState dereferences it with !! and casts it
     * to TextView.
     */
    var manageDeviceSubscriptionView: View? = null

    /**
     * Session singleton read afresh on every bind, so login state and tier always come from it
     * rather than from the snapshot.
     */
    @JvmField val accountSession = AuthManager.getInstance()
    @JvmField var viewModel: SubscriptionViewModel? = null
    /**
     * Timestamp of the last snapshot error shown as a toast; saved across recreation so rebinding
     * the same snapshot after a rotation does not toast again.
     */
    var lastErrorStamp: Long = 0
    /**
     * Set just before the sign-in screen launches and cleared on launch failure or in onResume;
     * while set, startJalsaNo is a no-op, the sign-in button is disabled and the progress view
     * shows.
     */
    var authInProgress = false
    /**
     * Set by openUrl before leaving the app, persisted in the saved state, then read and cleared
     * by the next onResume and passed to model.refresh.
     */
    var refreshAfterManage = false
    @JvmField var dialog: android.app.Dialog? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; results go to UserProfileResultCallback with code 0.
     */
    val jalsaNoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), UserProfileResultCallback(this, 0))

    /**
     * Same callback class as the sign-in launcher, told apart by code 1.
     */
    @JvmField val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), UserProfileResultCallback(this, 1))

    /**
     * Kept so showError can cancel the previous toast instead of queueing a new one behind it.
     */
    var errorToast: Toast? = null

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the saved locale, so getString and the locale used for date
        // formatting below follow it.
        super.attachBaseContext(LanguageUtils.applySavedLocale(newBase))
    }

    /**
     * Yields "" unless the subscription is active, its source is GOOGLE_PLAY in any case and
     * inGracePeriod is exactly true. Then a graceExpiresAt that parses as an ISO instant later
     * than now gives the grace-until text with a medium date and short time; missing, unparseable,
     * equal or past expiry gives the syncing text instead.
     */
    fun buildGraceText(subscription: SubscriptionInfo?): String {
        val now = System.currentTimeMillis()
        val state = if (subscription != null && subscription.isActive && "GOOGLE_PLAY".equals(subscription.source, ignoreCase = true) && subscription.inGracePeriod == true) {
            val exp = subscription.graceExpiresAt
            val expTime: Instant? = if (exp != null) {
                try {
                    // toEpochMilli throws ArithmeticException for instants outside the millisecond
                    // range, so such values are caught like a parse failure and count as no
                    // expiry.
                    Instant.parse(exp).also { it.toEpochMilli() }
                } catch (e: RuntimeException) {
                    null
                }
            } else null
            // Strictly later than now; an expiry equal to the current millisecond already falls to
            // SYNCING.
            if (expTime != null && expTime.toEpochMilli() > now) SubscriptionGracePresentation.State.GRACE else SubscriptionGracePresentation.State.SYNCING
        } else {
            SubscriptionGracePresentation.State.NONE
        }
        if (state == SubscriptionGracePresentation.State.NONE) return ""
        if (state == SubscriptionGracePresentation.State.GRACE) {
            val locale = resources.configuration.locales[0]
            var date: Instant? = null
            if (subscription != null) {
                val exp = subscription.graceExpiresAt
                if (exp != null) {
                    try {
                        val parsed = Instant.parse(exp)
                        parsed.toEpochMilli()
                        date = parsed
                    } catch (e: RuntimeException) {
                    }
                }
            }
            // When date is null the placeholder gets "", leaving the string without a date.
            return getString(
                R.string.profile_grace_until,
                if (date != null) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(Date.from(date)) else ""
            )
        }
        return getString(R.string.profile_grace_syncing)
    }

    /**
     * Does nothing while a sign-in is pending or a user is logged in. Before launching it records,
     * on the view model's isSessionCurrent object, the ids of claimable device subscriptions, so
     * the result callback can use them after sign-in.
     */
    fun startJalsaNo() {
        if (authInProgress || accountSession.isLoggedIn) return

        viewModel!!.isSessionCurrent.let { session ->
            // Remember the device's claimable subscriptions so they can be linked after sign-in
            val sessionOrphanSubscriptions = HashSet<String>()
            // Only active, orphan entries with a non-null id and productKey exactly "halo" are
            // collected; null entries in the cache list are skipped.
            for (subscription in SubscriptionCache.getInstance().getSubscriptions() as ArrayList<SubscriptionInfo?>) {
                if (subscription != null && subscription.isActive && subscription.orphan && subscription.id != null && "halo" == subscription.productKey) sessionOrphanSubscriptions.add(subscription.id)
            }
            // The generation is read before reset() and written back as startTime afterwards, so
            // the reset cannot clear it.
            val generation = viewModel!!.session.currentGeneration()
            session.reset()
            session.startTime = generation
            val orphanSubscriptions = session.skus
            orphanSubscriptions.addAll(sessionOrphanSubscriptions)
            // subscribed is true exactly when skus is non-empty after the add, so it also counts
            // anything skus still held after reset().
            session.subscribed = !orphanSubscriptions.isEmpty()
        }
        // The flag and the disabled button are set before launch; if launch throws, every step is
        // undone, including the session reset, and an error is shown.
        authInProgress = true
        signInButton.isEnabled = false
        try {
            jalsaNoLauncher.launch(Intent(this, JalsaNoActivity::class.java))
        } catch (e: RuntimeException) {
            viewModel!!.isSessionCurrent.reset()
            authInProgress = false
            signInButton.isEnabled = true
            showError(R.string.native_auth_unavailable)
        }
    }

    /**
     * Shows the message both inline and as a short toast on the application context, cancelling
     * any earlier toast first.
     */
    fun showError(resId: Int) {
        accountErrorText.setText(resId)
        accountErrorText.visibility = View.VISIBLE
        errorToast?.cancel()
        errorToast = Toast.makeText(applicationContext, resId, Toast.LENGTH_SHORT)
        errorToast?.show()
    }

    /**
     * The flag is set before startActivity so a return from the external page triggers a refresh;
     * a failed launch, such as no app handling the VIEW intent, clears it again and shows an
     * error.
     */
    fun openUrl(url: String?) {
        refreshAfterManage = true
        try {
            startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
        } catch (e: RuntimeException) {
            refreshAfterManage = false
            showError(R.string.native_auth_unknown_error)
        }
    }

    /**
     * Uses a non-empty planName directly; otherwise parses a tier from providerProductId, or from
     * the device planKey when subscription is null, then falls back to the lowercased
     * planInterval. For example, planName empty, an unparsed product id and planInterval "MONTH"
     * try "month"; if that maps to MONTH the month label is used, and any unmapped tier gives
     * profile_plan_pro_inherited.
     */
    fun getPlanName(subscription: SubscriptionInfo?): String {
        if (subscription != null && !TextUtils.isEmpty(subscription.planName)) return subscription.planName!!

        var tier = AppUtils.parseTier(if (subscription == null) VpnManager.getInstance().planKey else subscription.providerProductId)
        // Locale.ROOT keeps lowercasing independent of the device language, for example the
        // Turkish dotted and dotless i.
        if (tier == null && subscription != null) subscription.planInterval?.let { tier = AppUtils.parseTier(it.lowercase(Locale.ROOT)) }

        return when (tier) {
            TierResolver.Tier.WEEK -> getString(R.string.subscription_plan_week)
            TierResolver.Tier.MONTH -> getString(R.string.subscription_plan_month)
            TierResolver.Tier.YEAR -> getString(R.string.subscription_plan_year)
            else -> getString(R.string.profile_plan_pro_inherited)
        }
    }

    /**
     * Rewrites every view from the snapshot and session on each call, so plan views are first
     * reset to defaults and only the branches below turn them back on. It runs for each LiveData
     * update and for entitlement events.
     */
    fun bindState(snapshot: PurchaseSnapshot) {
        val isLoggedIn = accountSession.isLoggedIn
        // LTR keeps an email address in order under right-to-left locales; the guest label follows
        // the locale.
        emailText.textDirection = if (isLoggedIn) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_LOCALE
        // A logged-in user with an empty email is shown as "-".
        emailText.text = if (isLoggedIn) TextUtils.isEmpty(accountSession.userEmail).let { if (it) "-" else accountSession.userEmail } else getString(R.string.account_guest_identity)

        HaloUtils.setInitialLabel(findViewById(android.R.id.content), R.id.profileAvatarInitial, R.id.profileAvatarIcon, if (isLoggedIn) accountSession.userEmail else null)

        val entitlementTier = accountSession.entitlementTier
        // Signed out shows the guest subtitle; an entitlementTier of MAX in any case shows the
        // literal "MAX"; otherwise isFreeTier true shows account_premium_member and false shows
        // profile_tier_free.
        tierText.text = if (!isLoggedIn) getString(R.string.profile_guest_subtitle) else if ("MAX".equals(entitlementTier, ignoreCase = true)) "MAX" else getString(if (accountSession.isFreeTier) R.string.account_premium_member else R.string.profile_tier_free)

        val accountVisibility = if (isLoggedIn) View.VISIBLE else View.GONE
        accountActionsLayout.visibility = accountVisibility
        val password = accountSession.accessToken
        // The password row is shown and enabled only for a logged-in user whose access token maps
        // to CHANGE, though its title is chosen from the mode in every case.
        val changePassword = isLoggedIn && HaloAccountPasswordApi.Mode.CHANGE == PasswordModes.modeFor(password)
        changePasswordView.setText(if (HaloAccountPasswordApi.Mode.CHANGE == PasswordModes.modeFor(password)) R.string.account_password_change_title else R.string.account_password_set_title)
        changePasswordView.visibility = if (changePassword) View.VISIBLE else View.GONE
        changePasswordView.isEnabled = changePassword
        findViewById<View>(R.id.dividerProfilePassword).visibility = if (changePassword) View.VISIBLE else View.GONE
        signOutButton.visibility = accountVisibility
        signOutFooter.visibility = accountVisibility
        signOutButton.isEnabled = isLoggedIn
        accountOtherLayout.isEnabled = isLoggedIn

        signInButton.visibility = if (isLoggedIn) View.GONE else View.VISIBLE
        signInFooter.visibility = if (isLoggedIn) View.GONE else View.VISIBLE
        signInButton.isEnabled = !authInProgress

        // Progress stays visible while either the snapshot is loading or a sign-in is pending.
        progressView.visibility = if (snapshot.loading || authInProgress) View.VISIBLE else View.GONE
        currentPlanText.setText(if (isLoggedIn && accountSession.isFreeTier) R.string.profile_plan_pro_inherited else R.string.profile_plan_free)
        // Defaults for this bind; later branches may show these views and relabel the manage
        // buttons.
        planValidUntilText.visibility = View.GONE
        manageSubscriptionView.visibility = View.GONE
        (manageSubscriptionView as TextView).setText(R.string.profile_manage_subscription)
        (manageDeviceSubscriptionView as TextView).setText(R.string.profile_manage_subscription)

        // The primary subscription only counts while logged in; a guest never sees it as the
        // account plan.
        val activeDevice = if (isLoggedIn) snapshot.primaryKey else null
        var visibleOrphan: SubscriptionInfo? = snapshot.secondaryKey
        // A signed-in account with its own subscription only shows the device one while it can still be claimed
        if (visibleOrphan != null && isLoggedIn && activeDevice != null && !visibleOrphan.orphan) visibleOrphan = null

        // Fallback for when no subscription is shown and the account is not a logged-in isFreeTier
        // one: a timed plan reported by VpnManager is shown from the device planKey via
        // getPlanName(null).
        var timedDevice = visibleOrphan == null && activeDevice == null && !(isLoggedIn && accountSession.isFreeTier) && VpnManager.getInstance().isTimedPlan
        findViewById<View>(R.id.layoutProfilePlan).visibility = View.VISIBLE
        if (visibleOrphan != null || timedDevice) {
            currentPlanText.text = getPlanName(if (visibleOrphan != null) visibleOrphan else null)
        }

        val guidance = findViewById<TextView>(R.id.tvProfileGuidance)
        // Guidance appears only when nothing else describes a plan: no device subscription, no
        // timed plan, no other-account items, and not a logged-in isFreeTier account.
        guidance.visibility = if (visibleOrphan == null && !timedDevice && snapshot.items.isEmpty() && (!isLoggedIn || !accountSession.isFreeTier)) View.VISIBLE else View.GONE
        guidance.text = if (isLoggedIn) getString(R.string.account_free_guidance) else getString(R.string.account_guest_guidance)

        val openSub = findViewById<TextView>(R.id.btnOpenSubscription)
        val layoutProfilePlanAction = findViewById<View>(R.id.layoutProfilePlanAction)
        // Guests always see the plan action row; a logged-in user sees it only when not isFreeTier
        // and with no active, orphan or timed plan shown.
        layoutProfilePlanAction.visibility = if (isLoggedIn && (accountSession.isFreeTier || !(activeDevice == null && visibleOrphan == null && !timedDevice))) View.GONE else View.VISIBLE

        val freeLoggedIn = isLoggedIn && !accountSession.isFreeTier && visibleOrphan == null
        // Primary style for a logged-in, not isFreeTier user with no orphan; secondary for a guest
        // with no orphan; transparent otherwise.
        openSub.setBackgroundResource(if (freeLoggedIn) R.drawable.halo_bg_primary_button else if (!isLoggedIn && visibleOrphan == null) R.drawable.halo_bg_account_secondary else android.R.color.transparent)
        openSub.setTextColor(getColor(if (freeLoggedIn) R.color.halo_on_primary else R.color.halo_primary))

        deviceMembershipText.visibility = if (visibleOrphan == null && !timedDevice) View.GONE else View.VISIBLE
        // Device management needs an orphan with a manage URL or an APPLE source, or a timed
        // device plan.
        val deviceManageAvailable = visibleOrphan != null && (visibleOrphan.buildManageUrl() != null || "APPLE".equals(visibleOrphan.source, ignoreCase = true)) || timedDevice
        manageDeviceSubscriptionView!!.visibility = if (deviceManageAvailable) View.VISIBLE else View.GONE

        // The listener is replaced on every bind and set to null when neither case holds, so no
        // earlier target is kept.
        manageDeviceSubscriptionView!!.setOnClickListener(
            if (visibleOrphan != null) {
                BoundClickListener(2, this, visibleOrphan)
            } else if (timedDevice) {
                UserProfileClickListener(this, 5)
            } else null
        )

        if (visibleOrphan != null) {
            var membershipText = getString(R.string.subscription_device_membership, getPlanName(visibleOrphan))
            // Subscriptions still unlinked get the claim-on-login note appended.
            if (visibleOrphan.orphan) membershipText = StringBuilder(membershipText).append("").append(getString(R.string.subscription_claim_on_login)).toString()

            val endDate = DateLabels.formatDate(visibleOrphan.endingAt, resources.configuration.locales[0], ZoneId.systemDefault())
            val graceText = buildGraceText(visibleOrphan)

            // Grace text takes precedence over the end date and relabels the device manage button;
            // otherwise autoRenewStatus picks renews-on for true, ends-on for false and
            // valid-until for null.
            membershipText = if (graceText.isNotEmpty()) {
                (membershipText + "\n" + graceText).also { (manageDeviceSubscriptionView as TextView).setText(R.string.profile_grace_manage) }
            } else if (endDate.isNotEmpty()) {
                val autoRenew = visibleOrphan.autoRenewStatus
                StringBuilder(membershipText).append("").append(getString(if (autoRenew == null) R.string.profile_valid_until else if (autoRenew) R.string.profile_renews_on else R.string.profile_ends_on, endDate)).toString()
            } else {
                membershipText
            }
            deviceMembershipText.text = membershipText
        } else if (timedDevice) {
            deviceMembershipText.text = getString(R.string.subscription_device_membership, getPlanName(null))
        }

        // Memberships held by other accounts appear only when the snapshot lists any.
        otherAccountMembershipText.visibility = if (snapshot.items.isEmpty()) View.GONE else View.VISIBLE
        if (!snapshot.items.isEmpty()) otherAccountMembershipText.text = AppUtils.buildMembershipText(this, snapshot.items)

        // The account's own subscription overrides the plan name set earlier for an orphan or
        // timed plan.
        if (activeDevice != null) {
            currentPlanText.text = getPlanName(activeDevice)
            val date = DateLabels.formatDate(activeDevice.endingAt, resources.configuration.locales[0], ZoneId.systemDefault())
            if (date.isNotEmpty()) {
                val autoRenew = activeDevice.autoRenewStatus
                planValidUntilText.text = getString(if (autoRenew != null) { if (autoRenew) R.string.profile_renews_on else R.string.profile_ends_on } else R.string.profile_valid_until, date)
                planValidUntilText.visibility = View.VISIBLE
            }
            val manageUrl = activeDevice.buildManageUrl()
            // A manage URL is preferred; an APPLE subscription without one gets a listener
            // instead, and any other source leaves the button hidden.
            if (manageUrl != null) {
                manageSubscriptionView.visibility = View.VISIBLE
                manageSubscriptionView.setOnClickListener(BoundClickListener(3, this, manageUrl))
            } else if ("APPLE".equals(activeDevice.source, ignoreCase = true)) {
                manageSubscriptionView.visibility = View.VISIBLE
                manageSubscriptionView.setOnClickListener(UserProfileClickListener(this, 6))
            }
        }

        // Evaluated after both manage buttons have their final visibility.
        findViewById<View>(R.id.dividerProfileSubscription).visibility = if (manageSubscriptionView.visibility == View.VISIBLE || manageDeviceSubscriptionView!!.visibility == View.VISIBLE) View.VISIBLE else View.GONE

        // buildGraceText returns "" for null, so with no active subscription this block is
        // skipped; otherwise grace text replaces any renewal line set above.
        val graceText = buildGraceText(activeDevice)
        if (graceText.isNotEmpty()) {
            planValidUntilText.text = graceText
            planValidUntilText.visibility = View.VISIBLE
            (manageSubscriptionView as TextView).setText(R.string.profile_grace_manage)
        }

        // Visible for an error or a pending claim; no error with pending shows the completed-claim
        // message in the positive colour.
        accountErrorText.visibility = if (snapshot.errorMessageRes == 0 && !snapshot.pending) View.GONE else View.VISIBLE
        accountErrorText.setTextColor(getColor(if (snapshot.errorMessageRes == 0) R.color.halo_positive else R.color.halo_danger))
        if (snapshot.errorMessageRes == 0 && snapshot.pending) accountErrorText.setText(R.string.subscription_claim_completed)

        if (snapshot.errorMessageRes != 0) {
            accountErrorText.setText(snapshot.errorMessageRes)
            val stamp = snapshot.timestamp
            // Only a snapshot newer than the last one shown raises a toast; equal or older
            // timestamps update the inline text alone.
            if (stamp > lastErrorStamp) {
                lastErrorStamp = stamp
                showError(snapshot.errorMessageRes)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything reads it, so a resume after recreation still refreshes.
        refreshAfterManage = savedInstanceState != null && savedInstanceState.getBoolean("refresh_after_subscription_management")
        EdgeToEdgeHelper.applyEdgeToEdge(this)
        setContentView(R.layout.activity_user_profile)
        EdgeToEdgeHelper.applyInsets(this)
        if (savedInstanceState != null) lastErrorStamp = savedInstanceState.getLong("last_error")

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) supportActionBar!!.setTitle(R.string.profile_title)
        toolbar.setNavigationOnClickListener(UserProfileClickListener(this, 7))

        emailText = findViewById(R.id.tvEmail)
        tierText = findViewById(R.id.tvTier)
        currentPlanText = findViewById(R.id.tvCurrentPlan)
        planValidUntilText = findViewById(R.id.tvPlanValidUntil)
        accountErrorText = findViewById(R.id.tvAccountError)
        deviceMembershipText = findViewById(R.id.tvDeviceMembership)
        otherAccountMembershipText = findViewById(R.id.tvOtherAccountMembership)
        accountActionsLayout = findViewById(R.id.layoutAccountActions)
        signInButton = findViewById(R.id.btnSignIn)
        signOutButton = findViewById(R.id.btnSignOut)
        accountOtherLayout = findViewById(R.id.layoutAccountOther)
        changePasswordView = findViewById(R.id.layoutChangePassword)
        signOutFooter = findViewById(R.id.layoutSignOutFooter)
        signInFooter = findViewById(R.id.layoutSignInFooter)
        manageSubscriptionView = findViewById(R.id.btnManageSubscription)
        manageDeviceSubscriptionView = findViewById(R.id.btnManageDeviceSubscription)
        progressView = findViewById(R.id.progressAccount)
        // The provider uses this activity's store, so the same view model survives configuration
        // changes.
        viewModel = ViewModelProvider(viewModelStore, defaultViewModelProviderFactory, defaultViewModelCreationExtras)[SubscriptionViewModel::class.java]
        // Observed after all views are looked up, since the callback binds snapshots into them.
        viewModel!!.applyCachedState.observe(this, UserProfileResultCallback(this, 2))

        // Clicks go to UserProfileClickListener, with the integer code selecting the action.
        signInButton.setOnClickListener(UserProfileClickListener(this, 8))
        findViewById<View>(R.id.btnOpenSubscription).setOnClickListener(UserProfileClickListener(this, 9))
        changePasswordView.setOnClickListener(UserProfileClickListener(this, 0))
        findViewById<View>(R.id.layoutManageDevices).setOnClickListener(UserProfileClickListener(this, 1))
        accountErrorText.setOnClickListener(UserProfileClickListener(this, 2))
        signOutButton.setOnClickListener(UserProfileClickListener(this, 3))
        accountOtherLayout.setOnClickListener(UserProfileClickListener(this, 4))

        // Paired with unregister in onDestroy; both subscribers run on the main thread.
        EventBus.getDefault().register(this)

        // With RETURN_AFTER_LOGIN an already logged-in user returns RESULT_OK at once; otherwise
        // sign-in starts only on first creation, so recreation does not launch it twice.
        if (intent.getBooleanExtra("com.fenrivel.haloswan.extra.RETURN_AFTER_LOGIN", false)) {
            if (accountSession.isLoggedIn) {
                setResult(RESULT_OK)
                finish()
                return
            }
            if (savedInstanceState == null) startJalsaNo()
        }
    }

    /**
     * Clears authInProgress on return from sign-in, marks the model stale, and cancels any pending
     * refreshRunnable before refreshing and posting it again, so this call leaves one post 60
     * seconds out.
     */
    override fun onResume() {
        super.onResume()
        authInProgress = false
        viewModel?.let { model ->
            val shouldRefresh = refreshAfterManage
            refreshAfterManage = false
            model.isStale = true
            val handler = model.isSnapshotCurrent
            handler.removeCallbacks(model.refreshRunnable)
            model.refresh(shouldRefresh)
            handler.postDelayed(model.refreshRunnable, 60000L)
        }
    }

    /**
     * Stops the periodic refresh while the screen is not in the foreground.
     */
    override fun onPause() {
        viewModel?.let { model ->
            model.isStale = false
            model.isSnapshotCurrent.removeCallbacks(model.refreshRunnable)
        }
        super.onPause()
    }

    /**
     * Saves both values onCreate restores.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("last_error", lastErrorStamp)
        outState.putBoolean("refresh_after_subscription_management", refreshAfterManage)
        super.onSaveInstanceState(outState)
    }

    /**
     * Dismissing the dialog and cancelling the toast keeps them from outliving the activity
     * window.
     */
    override fun onDestroy() {
        errorToast?.cancel()
        dialog?.dismiss()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSessionKicked(event: SessionKicked) {
        // Resets the view model's session state, then reports the kick inline and as a toast.
        viewModel!!.resetSession()
        showError(R.string.auth_session_kicked)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEntitlementsChanged(event: EntitlementsChanged) {
        // Rebinds from the cached LiveData value, so it relies on applyCachedState already holding
        // a snapshot.
        bindState(viewModel!!.applyCachedState.value as PurchaseSnapshot)
    }

    companion object {
        const val NO_FLAGS = 0

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, UserProfileActivity::class.java))
        }
    }

}
