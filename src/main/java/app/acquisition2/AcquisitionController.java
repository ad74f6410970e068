/*
 * Runs install attribution for the app, one session at a time. start claims a session slot and
 * loads or creates a recovery journal kept in SharedPreferences. It then resumes from the
 * journal's saved phase, either by scheduling a timer on the main handler or by calling
 * runAttempt. runAttempt checks stored pending and resolved acquisitions, then either finishes or
 * asks for the app instance id. resolveWith saves a pending record from a referrer token and
 * passes it to reportReferrer, which writes its hashes into the journal and hands the record to
 * the install-context resolver. Failures go through handleFailure, which schedules a delayed retry
 * or finishes.
 */
package app.acquisition2;

import app.core.BitSetDelegate;
import app.core.StartupTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.k0_2;

import app.acquisition.AcquisitionHelper;
import app.auth.nativeflow.RequestContext;
import app.base.ScheduledTask;
import app.billing.CheckoutStore;
import app.callbacks.SharedHolder;
import app.common.SessionStep;
import app.core2.FlexHolder;
import app.dispatch3.SwitchRunnable;
import app.factory.AttributionMatcher;
import app.reporting.AttributionReporter;
import app.requests.RecoveryJournal;
import app.vpn.DaemonThreadFactory;

import com.fenrivel.haloswan.pay.acquisition.InstallContextResolver;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class AcquisitionController {
    public final AcquisitionHelper acquisitionHelper;
    public final Handler mainHandler;
    public final ExecutorService executor;
    public final OutcomeSupplier storage;
    /**
     * Slot for the running session, null when free. start claims it and reset releases it only by
     * compare-and-set, so a controller that has lost the slot never clears one claimed by another
     * session.
     */
    public final ReferenceHolder sessionRef = new ReferenceHolder(0);
    public final AtomicBoolean startedFlag = new AtomicBoolean();
    public final AtomicBoolean completed = new AtomicBoolean();
    public final AtomicBoolean shutdown = new AtomicBoolean();
    public boolean initialized;
    public boolean finished;
    public volatile boolean started;
    public boolean disposed;
    public volatile Context appContext;
    /**
     * Handles for work posted on mainHandler, kept so that reset and the scheduling methods can
     * cancel them before posting again.
     */
    public ScheduledTask timeoutTask;
    public ScheduledTask retryTask;
    public RequestContext session;
    /**
     * At most one attempt is live at a time. Setting its c flag to true ends it; isActive then
     * fails, so any callback still holding the attempt has its result dropped.
     */
    public k0_2 currentAttempt;
    public Context context;
    /**
     * Pending record built by resolveWith. It is reused by later attempts in the same run and
     * cleared only by reset.
     */
    public BitSetDelegate result;
    public SessionStep referrerData;
    /**
     * Persisted journal, created lazily by start from acquisition_recovery_state_v1. reset leaves
     * it in place, so a later start reloads state into the same object.
     */
    public RecoveryJournal recoveryState;
    public String token;
    public long timestamp;

    public AcquisitionController() {
        OutcomeSupplier outcomeSupplier = new OutcomeSupplier();
        // One worker thread makes tasks given to postTask run one at a time in submission order;
        // delayed work goes to the main-looper handler instead.
        ExecutorService singleExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(4));
        Handler handler = new Handler(Looper.getMainLooper());
        Handler handlerWrapper = handler;
        AcquisitionHelper helper = new AcquisitionHelper(8);
        this.storage = outcomeSupplier;
        this.executor = singleExecutor;
        this.mainHandler = handlerWrapper;
        this.acquisitionHelper = helper;
    }

    /**
     * Cancels both scheduled tasks, ends the live attempt, gives up the session slot and drops
     * per-run data. The journal and context stay in place, and a second call finds nothing left to
     * release.
     */
    public final void reset() {
        ScheduledTask timeout = this.timeoutTask;
        if (timeout != null) {
            timeout.cancel();
            this.timeoutTask = null;
        }
        ScheduledTask retry = this.retryTask;
        if (retry != null) {
            retry.cancel();
            this.retryTask = null;
        }
        k0_2 attempt = this.currentAttempt;
        if (attempt != null) {
            // Ends the attempt so that results arriving for it later fail isActive and are
            // ignored.
            attempt.c = true;
        }
        RequestContext current = this.session;
        ReferenceHolder holder = this.sessionRef;
        if (current != null) {
            AtomicReference ref = holder.ref;
            // Release the slot only while it still belongs to this session.
            while (!ref.compareAndSet(current, null) && ref.get() == current) {
            }
        }
        // recoveryState and context are not cleared, so the next start works on the journal
        // already loaded.
        this.session = null;
        this.currentAttempt = null;
        this.result = null;
        this.referrerData = null;
        this.token = null;
    }

    /**
     * True only for the current attempt while its c flag is false and a session is held.
     */
    public final boolean isActive(k0_2 attempt) {
        return attempt == this.currentAttempt && !attempt.c && this.session != null;
    }

    /**
     * Starts one attempt. fromTimeout marks a run fired by the delayed timer: it also needs
     * initialized and started, a retry delay of zero, and it updates the recoveries count. On both
     * paths the journal phase must be saved as PREPARING before any stored acquisition is
     * examined. The run then either finishes early from stored state or asks for the app instance
     * id.
     */
    public final void runAttempt(boolean fromTimeout) {
        if (this.session == null) {
            return;
        }
        k0_2 previousAttempt = this.currentAttempt;
        // An attempt whose c flag is still false is in flight, so a second one is not started.
        if (previousAttempt != null && !previousAttempt.c) {
            return;
        }

        if (fromTimeout) {
            if (!initialized || !started) {
                return;
            }
            RecoveryJournal state = this.recoveryState;
            long nowUtc = System.currentTimeMillis();
            boolean preparing;
            // Proceeds only when getRetryDelay returns exactly zero; any other value ends this
            // timer run with nothing written.
            if (state.getRetryDelay(nowUtc) == 0L) {
                try {
                    if (!state.flag && state.state != null && state.updateLast(nowUtc)) {
                        JSONObject json = (JSONObject) state.state;
                        // Within 30000 ms of failureAt, the stored recoveries count (default 2)
                        // goes up by one; after that it is set to 2. Example: failureAt 1000, now
                        // 20000 and stored 0 gives 1; now 40000 gives 2, which handleFailure
                        // treats as no retries left.
                        long recoveryDeadline = Math.addExact(json.getLong("failureAt"), 30000L);
                        int recoveries = 2;
                        if (nowUtc < recoveryDeadline) {
                            JSONObject current = (JSONObject) state.state;
                            if (current != null) {
                                recoveries = current.optInt("recoveries", 2);
                            }
                            recoveries++;
                        }
                        ((JSONObject) state.state).put("recoveries", recoveries).put("phase", "PREPARING");
                        preparing = state.save();
                    } else {
                        preparing = false;
                    }
                } catch (Throwable ignore) {
                    // Covers JSONException for missing keys and ArithmeticException when addExact
                    // overflows; both count as not prepared.
                    preparing = false;
                }
            } else {
                preparing = false;
            }
            // On the timer path a failed save returns without reset and keeps the session; the
            // direct path below resets and so releases the slot.
            if (!preparing) {
                return;
            }
        } else {
            RecoveryJournal state = this.recoveryState;
            long nowUtc = System.currentTimeMillis();
            boolean preparing;
            try {
                if (!state.flag && state.state != null && state.updateLast(nowUtc)) {
                    ((JSONObject) state.state).put("phase", "PREPARING");
                    preparing = state.save();
                } else {
                    preparing = false;
                }
            } catch (Throwable ignore) {
                preparing = false;
            }
            if (!preparing) {
                reset();
                return;
            }
        }

        // The new attempt is handed to the callback below; results for it count only while it is
        // still current.
        k0_2 attempt = this.currentAttempt = new k0_2((byte) 0, 7);
        RequestContext currentSession = this.session;
        Context context = this.context;
        BitSetDelegate pending = this.acquisitionHelper.loadPendingAcquisition(context);
        JSONObject resolved = AttributionReporter.getResolvedAcquisition(context);

        // A stored permanent rejection ends the run at once, discarding any pending record first.
        if (context.getApplicationContext().getSharedPreferences("acquisition_terminal_state_v1", Context.MODE_PRIVATE)
                .getBoolean("permanently_rejected", false)) {
            if (pending != null) {
                AcquisitionPayload.clearPending(context);
            }
            finish();
            return;
        }

        // With a resolved acquisition, a pending record that AttributionMatcher does not match
        // ends the run and is left stored; a matching one is cleared.
        if (resolved != null) {
            if (pending != null) {
                if (!AttributionMatcher.isAttributed(resolved, pending)) {
                    finish();
                    return;
                }
                AcquisitionPayload.clearPending(context);
            }
            // Reports only when the resolved key differs from the stored reported_key (empty
            // string when absent), so an acquisition already reported is not sent again. The run
            // finishes either way.
            JSONObject latest = AttributionReporter.getResolvedAcquisition(context);
            if (latest != null && !AttributionReporter.reportedKey(latest)
                    .equals(context.getApplicationContext().getSharedPreferences("acquisition_resolved_v1", Context.MODE_PRIVATE)
                            .getString("reported_key", ""))) {
                this.acquisitionHelper.reportAttribution(context, resolved);
            }
            finish();
            return;
        }

        // With no loadable pending record, the run still ends if an encrypted pending_v1 entry
        // exists, if the resolved store holds context or unverifiable with no resolved
        // acquisition, or if the journal already names a payload.
        if (pending == null) {
            if (context.getApplicationContext().getSharedPreferences("acquisition_pending_encrypted", Context.MODE_PRIVATE)
                    .contains("pending_v1")) {
                finish();
                return;
            }
            SharedPreferences resolvedPrefs = context.getApplicationContext()
                    .getSharedPreferences("acquisition_resolved_v1", Context.MODE_PRIVATE);
            if ((resolvedPrefs.contains("context") || resolvedPrefs.getBoolean("unverifiable", false))
                    && AttributionReporter.getResolvedAcquisition(context) == null) {
                finish();
                return;
            }
            JSONObject journalState = (JSONObject) this.recoveryState.state;
            if ((journalState != null ? journalState.optString("payload", null) : null) != null) {
                finish();
                return;
            }
        }

        // Only this path goes on to fetch the app instance id, passing the callback this attempt,
        // session, pending record and context.
        AppInstanceIdCallback task = new AppInstanceIdCallback(this, attempt, currentSession, pending, context);
        AcquisitionHelper.fetchAppInstanceId(context, task);
    }

    /**
     * Calls the journal's finish with the current time before reset. reset alone, used after
     * failed saves, leaves the journal's phase as it was for the next start to read.
     */
    public final void finish() {
        RecoveryJournal journal = this.recoveryState;
        if (journal != null) {
            journal.finish(System.currentTimeMillis());
        }
        reset();
    }

    /**
     * Any throwable from execute, including RejectedExecutionException once the executor refuses
     * work, is swallowed, so the task is silently dropped.
     */
    public final void postTask(Runnable task) {
        try {
            this.executor.execute(task);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Posts only while expected still holds the session slot, so work for a reset or replaced
     * session is never queued.
     */
    public final void postIfCurrent(RequestContext expected, Runnable task) {
        if (expected != null && this.sessionRef.ref.get() == expected) {
            postTask(new SwitchRunnable(this, expected, task, 11));
        }
    }

    /**
     * Ignores attempts that are no longer current. An already stored pending record takes
     * precedence over building a new one from referrerToken. Otherwise the record is built once,
     * saved as pending and reported. A null build, a failed save or any exception counts as a
     * retryable failure.
     */
    public final void resolveWith(k0_2 attempt, String referrerToken) {
        if (!isActive(attempt)) {
            return;
        }
        Context context = this.context;
        AcquisitionHelper helper = this.acquisitionHelper;
        BitSetDelegate pending = helper.loadPendingAcquisition(context);
        if (pending != null) {
            this.result = null;
            attempt.c = true;
            reportReferrer(pending);
            return;
        }
        try {
            // handleFailure's retry path does not clear result, so a record built by an earlier
            // attempt is saved again instead of being rebuilt.
            if (this.result == null) {
                this.result = AcquisitionHelper.buildPlayReferrerRecord(this.context, referrerToken,
                        this.referrerData, this.timestamp);
            }
            BitSetDelegate record = this.result;
            if (record != null && helper.savePendingAcquisition(this.context, record)) {
                attempt.c = true;
                reportReferrer(this.result);
                return;
            }
            handleFailure(attempt, true);
        } catch (Throwable th) {
            handleFailure(attempt, true);
        }
    }

    /**
     * Ends the attempt. A retry happens only when shouldRetry is set and recoveries (default 2) is
     * below 2: the journal records the failure and a delayed attempt is scheduled. Example:
     * recoveries 1 retries, while 2 or missing journal state finishes. If fail returns false, only
     * reset runs and the journal is not finished.
     */
    public final void handleFailure(k0_2 attempt, boolean shouldRetry) {
        if (!isActive(attempt)) {
            return;
        }
        attempt.c = true;
        if (shouldRetry) {
            JSONObject state = (JSONObject) this.recoveryState.state;
            int recoveries = state == null ? 2 : state.optInt("recoveries", 2);
            if (recoveries < 2) {
                if (!this.recoveryState.fail(System.currentTimeMillis())) {
                    reset();
                    return;
                }
                scheduleDelayed();
                return;
            }
        }
        finish();
    }

    /**
     * Accepts the record when no SHA-256 hex of the shared instance value is available; otherwise
     * that hex must equal the record's instanceId field.
     */
    public final boolean matchesDevice(BitSetDelegate record) {
        String instanceHash = CheckoutStore.sha256Hex((String) SharedHolder.sharedInstance.value);
        return instanceHash == null
                || instanceHash.equals(((AcquisitionData) ((AcquisitionPayload) record.getTarget()).data).instanceId);
    }

    /**
     * The journal's scope must equal buildSignature for the current context; with no journal the
     * result is false.
     */
    public final boolean isScopeValid() {
        RecoveryJournal journal = this.recoveryState;
        if (journal != null) {
            JSONObject state = (JSONObject) journal.state;
            String scope = state == null ? null : state.optString("scope");
            if (Objects.equals(scope, AcquisitionHelper.buildSignature(this.context))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any pending timeout with one that fires after the journal's retry delay. Nothing is
     * scheduled without initialized, started and a session, and a negative delay finishes the run.
     * If postDelayed returns false because the main looper is quitting, a
     * RejectedExecutionException is thrown to the caller.
     */
    public final void scheduleDelayed() {
        ScheduledTask timeout = this.timeoutTask;
        if (timeout != null) {
            timeout.cancel();
            this.timeoutTask = null;
        }
        if (!initialized || !started || this.session == null) {
            return;
        }
        long delay = this.recoveryState.getRetryDelay(System.currentTimeMillis());
        if (delay < 0L) {
            finish();
            return;
        }
        RequestContext currentSession = this.session;
        TaskRunnable task = new TaskRunnable(this, currentSession, 2);
        Handler handler = this.mainHandler;
        if (!handler.postDelayed(task, delay)) {
            throw new RejectedExecutionException();
        }
        // Stored so that reset and the next scheduleDelayed can cancel it.
        this.timeoutTask = new ScheduledTask(18, handler, task);
    }

    /**
     * Schedules the retry runnable only in the RETRY phase, and only when the clock is not earlier
     * than the journal's last time. The delay is retryAt minus now, clamped at zero. Example:
     * retryAt 5000 and now 3000 waits 2000 ms; now 7000 runs at once. Any other state finishes the
     * run.
     */
    public final void scheduleRetry() {
        if (this.session == null) {
            return;
        }
        RecoveryJournal journal = this.recoveryState;
        long nowUtc = System.currentTimeMillis();
        JSONObject state = (JSONObject) journal.state;
        long delay;
        if (state != null && "RETRY".equals(state.optString("phase"))
                && nowUtc >= ((JSONObject) journal.state).optLong("last")) {
            delay = Math.max(0L, ((JSONObject) journal.state).optLong("retryAt") - nowUtc);
        } else {
            delay = -1L;
        }
        if (delay < 0L) {
            finish();
            return;
        }
        ScheduledTask retry = this.retryTask;
        if (retry != null) {
            // The old handle is cancelled here and overwritten below, so only one retry stays
            // queued.
            retry.cancel();
        }
        RequestContext currentSession = this.session;
        TaskRunnable task = new TaskRunnable(this, currentSession, 1);
        Handler handler = this.mainHandler;
        if (!handler.postDelayed(task, delay)) {
            throw new RejectedExecutionException();
        }
        this.retryTask = new ScheduledTask(18, handler, task);
    }

    /**
     * Checks a pending record and starts its upload. Without a session, or when the scope does not
     * match, it returns and changes nothing. A failed check inside the labeled block breaks out to
     * the finish at the end, while a failed journal write only resets.
     */
    public final void reportReferrer(BitSetDelegate record) {
        if (this.session == null || !isScopeValid()) {
            return;
        }
        rejected: {
            if (!matchesDevice(record)) {
                break rejected;
            }
            Context context = this.context;
            AcquisitionHelper helper = this.acquisitionHelper;
            AcquisitionPayload acquired;
            try {
                acquired = (AcquisitionPayload) record.getTarget();
                JSONObject json = acquired.toJson();
                // The payload's app_id, product_id, package_name and app_environment must match
                // these values exactly. A missing key makes getString throw, which is rejected
                // like a mismatch.
                if (!"YOUR_APP_ID".equals(json.getString("app_id"))
                        || !"YOUR_PRODUCT_ID".equals(json.getString("product_id"))
                        || !context.getPackageName().equals(json.getString("package_name"))) {
                    break rejected;
                }
                if (!"PRODUCTION".equals(json.getString("app_environment"))) {
                    break rejected;
                }
            } catch (Throwable ignore) {
                break rejected;
            }

            RecoveryJournal journal = this.recoveryState;
            String payloadHash = acquired.payloadHash();
            String id = ((AcquisitionData) acquired.data).instanceId;
            String instanceHash = id == null ? null : CheckoutStore.sha256Hex(id);
            long reportingUtc = System.currentTimeMillis();
            boolean stored;
            // Both hashes must be exactly 64 lowercase hex characters before anything is written.
            if (payloadHash != null && payloadHash.matches("[0-9a-f]{64}")
                    && instanceHash != null && instanceHash.matches("[0-9a-f]{64}")) {
                JSONObject state = (JSONObject) journal.state;
                // A payload already in the journal may only be confirmed, never replaced.
                if (state == null || !state.has("payload")
                        || payloadHash.equals(((JSONObject) journal.state).optString("payload"))
                        && instanceHash.equals(((JSONObject) journal.state).optString("instance"))) {
                    try {
                        if (!journal.flag && journal.state != null && journal.updateLast(reportingUtc)) {
                            ((JSONObject) journal.state).put("payload", payloadHash).put("instance", instanceHash);
                            stored = journal.save();
                        } else {
                            stored = false;
                        }
                    } catch (Throwable ignore) {
                        stored = false;
                    }
                } else {
                    stored = false;
                }
            } else {
                stored = false;
            }
            // A bad hash, a conflict with the recorded payload or a failed save only resets, so
            // the journal is not finished.
            if (!stored) {
                reset();
                return;
            }

            RecoveryJournal uploadJournal = this.recoveryState;
            long uploadUtc = System.currentTimeMillis();
            int uploads = 0;
            // Counts an upload only if the journal is open, already holds a payload and uploads
            // (default 3) is below 3. Example: uploads 0 becomes 1 and 2 becomes 3; at 3, uploads
            // stays 0 and the run finishes. A counted upload also sets the phase to UPLOADING and
            // retryAt to 0.
            if (!uploadJournal.isClosed()) {
                JSONObject state = (JSONObject) uploadJournal.state;
                int next = 3;
                if ((state == null ? 3 : state.optInt("uploads", 3)) < 3) {
                    JSONObject withPayload = (JSONObject) uploadJournal.state;
                    if (withPayload != null && withPayload.has("payload")) {
                        JSONObject latest = (JSONObject) uploadJournal.state;
                        if (latest != null) {
                            next = latest.optInt("uploads", 3);
                        }
                        next++;
                        boolean saved;
                        try {
                            if (!uploadJournal.flag && uploadJournal.state != null
                                    && uploadJournal.updateLast(uploadUtc)) {
                                ((JSONObject) uploadJournal.state).put("uploads", next).put("phase", "UPLOADING")
                                        .put("retryAt", 0);
                                saved = uploadJournal.save();
                            } else {
                                saved = false;
                            }
                        } catch (Throwable ignore) {
                            saved = false;
                        }
                        if (saved) {
                            uploads = next;
                        }
                    }
                }
            }
            if (uploads == 0) {
                finish();
                return;
            }
            RequestContext currentSession = this.session;
            AtomicBoolean done = new AtomicBoolean();
            // The record goes to the install-context resolver with a callback that holds this
            // session, the record and a fresh done flag.
            FlexHolder callback = new FlexHolder(this, done, currentSession, record, 3);
            ((InstallContextResolver) helper.pending).resolveInstallContext(record, callback, 0L, true);
            return;
        }
        finish();
    }

    /**
     * Begins a run unless one is already held. Returns true when a session is already held, and
     * true once the slot is claimed even if the run then resets at once. False means no journal
     * could be loaded or another session owns the slot.
     */
    public final boolean start(Context context, boolean hasPending) {
        if (session != null) {
            return true;
        }
        Context appContext0 = context.getApplicationContext();
        StartupTask listener = new StartupTask(9);
        AtomicBoolean registered = NetworkUtils.registered;
        // Registers the network callback once per process. The flag is cleared again when there is
        // no ConnectivityManager or registration throws, so a later start can try again.
        if (registered.compareAndSet(false, true)) {
            try {
                ConnectivityManager manager = (ConnectivityManager) appContext0.getSystemService("connectivity");
                if (manager == null) {
                    registered.set(false);
                } else {
                    NetworkUtils.callback = new NetworkChangeCallback(manager, listener);
                    manager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(12).build(),
                            NetworkUtils.callback);
                }
            } catch (Throwable ignore) {
                NetworkUtils.callback = null;
                registered.set(false);
            }
        }

        String signature = AcquisitionHelper.buildSignature(appContext0);
        if (this.recoveryState == null) {
            SharedPreferences prefs = appContext0.getSharedPreferences("acquisition_recovery_state_v1", Context.MODE_PRIVATE);
            AcquisitionPayload enc = new AcquisitionPayload(prefs);
            // With no pending hint and no saved state, an existing encrypted pending_v1 entry
            // stops start before any journal is created.
            if (!hasPending && prefs.getString("state", null) == null) {
                if (appContext0.getApplicationContext().getSharedPreferences("acquisition_pending_encrypted", Context.MODE_PRIVATE)
                        .contains("pending_v1")) {
                    return false;
                }
            }
            this.recoveryState = new RecoveryJournal(enc);
        }

        RecoveryJournal journal = this.recoveryState;
        long nowUtc = System.currentTimeMillis();
        boolean done;
        try {
            // Loads state only for a 64-character lowercase hex signature and a positive clock.
            // Missing state creates and saves a new journal. Stored state of up to 8192 characters
            // is parsed and validated, and kept only if its scope matches and the clock is not
            // before last. Any exception leaves state null and fails start.
            if (!journal.flag) {
                journal.state = null;
                if (signature != null && signature.matches("[0-9a-f]{64}") && nowUtc > 0L) {
                    String stored = ((SharedPreferences) ((AcquisitionPayload) journal.host).data)
                            .getString("state", null);
                    if (stored == null) {
                        journal.state = RecoveryJournal.createJournal(nowUtc, signature);
                        done = journal.save();
                    } else if (stored.length() <= 8192) {
                        JSONObject json = new JSONObject(stored);
                        RecoveryJournal.validate(json);
                        if (signature.equals(json.getString("scope"))
                                && nowUtc >= RecoveryJournal.getLongField(json, "last")) {
                            // A CLOSED journal is replaced with a fresh one when hasPending is
                            // set; otherwise the stored state is kept as it is.
                            if ("CLOSED".equals(json.getString("phase")) && hasPending) {
                                journal.state = RecoveryJournal.createJournal(nowUtc, signature);
                            } else {
                                journal.state = json;
                            }
                            done = journal.updateLast(nowUtc) && journal.save();
                        } else {
                            done = false;
                        }
                    } else {
                        done = false;
                    }
                } else {
                    done = false;
                }
            } else {
                done = false;
            }
        } catch (Throwable ignore) {
            journal.state = null;
            done = false;
        }

        // A journal that reports isClosed also stops start here.
        if (!done || this.recoveryState.isClosed()) {
            return false;
        }

        RequestContext candidate = new RequestContext();
        AtomicReference ref = this.sessionRef.ref;
        // Claim the session slot unless another session already holds it.
        while (!ref.compareAndSet(null, candidate)) {
            // If the compare-and-set fails and the slot is empty again, the loop retries; a
            // non-null holder means another session owns the slot.
            if (ref.get() != null) {
                candidate = null;
                break;
            }
        }
        this.session = candidate;
        if (candidate == null) {
            return false;
        }
        this.context = appContext0;
        this.result = null;
        this.referrerData = null;
        this.token = null;

        // Resumes by saved phase. UPLOADING is first moved to retry through the journal. RETRY and
        // WAITING reschedule their timers. PREPARING is recorded as a failure before waiting, and
        // any other phase starts an attempt directly.
        JSONObject phaseState = (JSONObject) this.recoveryState.state;
        String phase = phaseState == null ? "UNKNOWN" : phaseState.optString("phase");
        if ("UPLOADING".equals(phase)) {
            if (!this.recoveryState.scheduleRetry(System.currentTimeMillis())) {
                reset();
                return true;
            }
            if (this.recoveryState.isClosed()) {
                reset();
                return true;
            }
            scheduleRetry();
            return true;
        }
        if ("RETRY".equals(phase)) {
            scheduleRetry();
            return true;
        }
        if ("WAITING".equals(phase)) {
            scheduleDelayed();
            return true;
        }
        if ("PREPARING".equals(phase)) {
            if (!this.recoveryState.fail(System.currentTimeMillis())) {
                reset();
                return true;
            }
            scheduleDelayed();
            return true;
        }
        runAttempt(false);
        return true;
    }

    /**
     * Acts only on a WAITING run with initialized and started set. With a zero delay it cancels
     * the timer and runs a timed attempt now; with time left it reschedules, and a negative delay
     * finishes the run.
     */
    public final void resume() {
        if (this.session == null || !initialized || !started) {
            return;
        }
        JSONObject state = (JSONObject) this.recoveryState.state;
        String phase = state == null ? "UNKNOWN" : state.optString("phase");
        if (!"WAITING".equals(phase)) {
            return;
        }
        long delay = this.recoveryState.getRetryDelay(System.currentTimeMillis());
        if (delay == 0L) {
            ScheduledTask timeout = this.timeoutTask;
            if (timeout != null) {
                timeout.cancel();
                this.timeoutTask = null;
            }
            runAttempt(true);
        } else if (delay > 0L) {
            scheduleDelayed();
        } else {
            finish();
        }
    }
}
