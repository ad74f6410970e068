package app.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import app.acquisition2.AcquisitionPayload;
import app.actions.ActionRunnable;
import app.base.TypedHolder;
import app.callbacks.ReceiverCallback;
import app.events.EventListener;
import app.events.EventReceiver;
import app.tasks.Request;
import app.text.Strings;
import app.util.CachedSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecoveryJournal {
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	public static volatile RecoveryJournal instance;
	// Role-specific flag: failed commit, paused requests or registered receiver.
	public boolean flag;
	// Selects which of the constructor roles this instance plays.
	public final int kind;
	/**
	 * What host and state hold depends on kind, so every cast below is only valid for the role
	 * that method serves.
	 */
	public final Object host;
	public Object state;

	/**
	 * Journal role: state stays null until a journal object is assigned, and until then finish,
	 * fail and scheduleRetry return false.
	 */
	public RecoveryJournal(AcquisitionPayload acquisitionPayload) {
		this.kind = 3;
		this.host = acquisitionPayload;
	}

	/**
	 * Builds a journal in phase NEW with all counters zero; now must be positive or validate
	 * rejects the "last" field.
	 */
	public static JSONObject createJournal(long now, String scope) throws JSONException {
		return new JSONObject().put("schema", 1).put("scope", scope).put("id", UUID.randomUUID().toString()).put("phase", "NEW").put("last", now).put("uploads", 0).put("recoveries", 0).put("failureAt", 0).put("retryAt", 0);
	}

	/**
	 * Double-checked lazy singleton in the connectivity role, holding the application context
	 * rather than the caller's.
	 */
	public static RecoveryJournal getInstance(Context context) {
		if (instance == null) {
			synchronized (RecoveryJournal.class) {
				if (instance == null) {
					instance = new RecoveryJournal(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Accepts only Integer or Long values, so a number stored as a Double or a String is rejected,
	 * not rounded.
	 */
	public static long getLongField(JSONObject json, String key) throws JSONException {
		Object obj = json.get(key);
		if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		}
		if (obj instanceof Long) {
			return ((Long) obj).longValue();
		}
		throw new IllegalStateException("invalid journal number");
	}

	/**
	 * Throws unless the journal keeps every rule: schema 1, a 64-char lowercase hex scope, a
	 * canonical UUID id, a known phase, uploads 0..3, recoveries 0..2, last > 0, and 0 <=
	 * failureAt <= last.
	 */
	public static void validate(JSONObject json) throws JSONException {
		if (getLongField(json, "schema") != 1 || !json.getString("scope").matches("[0-9a-f]{64}")) {
			throw new IllegalStateException();
		}
		String string = json.getString("id");
		// UUID.fromString also accepts non-canonical spellings; the round-trip comparison rejects
		// them but ignores letter case.
		if (!UUID.fromString(string).toString().equalsIgnoreCase(string)) {
			throw new IllegalStateException();
		}
		if (!Arrays.asList("NEW", "PREPARING", "WAITING", "UPLOADING", "RETRY", "CLOSED").contains(json.getString("phase"))) {
			throw new IllegalStateException();
		}
		long longField = getLongField(json, "uploads");
		long longField2 = getLongField(json, "recoveries");
		long longField3 = getLongField(json, "last");
		long longField4 = getLongField(json, "failureAt");
		long longField5 = getLongField(json, "retryAt");
		if (longField < 0 || longField > 3 || longField2 < 0 || longField2 > 2 || longField3 <= 0 || longField4 < 0 || longField4 > longField3 || longField5 < 0) {
			throw new IllegalStateException();
		}
		// A payload, when present, must be 64 hex chars and must come with an instance of the same
		// form.
		if (json.has("payload") && (!json.getString("payload").matches("[0-9a-f]{64}") || !json.getString("instance").matches("[0-9a-f]{64}"))) {
			throw new IllegalStateException();
		}
		// WAITING needs a recorded failure; UPLOADING and RETRY need a payload and at least one
		// upload.
		if (("WAITING".equals(json.getString("phase")) && longField4 == 0) || (("UPLOADING".equals(json.getString("phase")) || "RETRY".equals(json.getString("phase"))) && (!json.has("payload") || longField == 0))) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Request-tracker role. A null request counts as removed, and clear runs only if either set
	 * held the request.
	 */
	public boolean removeRequest(Request request) {
		if (request == null) {
			return true;
		}
		boolean remove = ((Set) this.host).remove(request);
		// The HashSet removal comes first in the condition, so both sets are always cleared.
		boolean removed = ((HashSet) this.state).remove(request) || remove;
		if (removed) {
			request.clear();
		}
		return removed;
	}

	/**
	 * Refuses once a save has failed, or when now is earlier than the stored "last" time.
	 */
	public boolean finish(long now) {
		try {
			if (this.flag || this.state == null || !updateLast(now)) {
				return false;
			}
			((JSONObject) this.state).put("phase", "CLOSED");
			return save();
		} catch (Throwable unused) {
			return false;
		}
	}

	/**
	 * A missing journal counts as closed.
	 */
	public boolean isClosed() {
		JSONObject json = (JSONObject) this.state;
		return json == null || "CLOSED".equals(json.optString("phase"));
	}

	/**
	 * Connectivity role. Does nothing when already registered or when no requests are tracked.
	 */
	public void registerNetworkCallback() {
		if (this.flag || ((HashSet) this.state).isEmpty()) {
			return;
		}
		TypedHolder typedHolder = (TypedHolder) this.host;
		ConnectivityManager connectivityManager = (ConnectivityManager) ((CachedSupplier) typedHolder.extra).get();
		boolean registered = false;
		// Records whether a network is up now, so the state is known before the first callback
		// arrives.
		typedHolder.closed = connectivityManager.getActiveNetwork() != null;
		try {
			((ConnectivityManager) ((CachedSupplier) typedHolder.extra).get()).registerDefaultNetworkCallback((ActionRunnable) typedHolder.source);
			registered = true;
		} catch (RuntimeException e2) {
			// 5 is Log.WARN.
			if (Log.isLoggable("ConnectivityMonitor", 5)) {
				Log.w("ConnectivityMonitor", "Failed to register callback", e2);
			}
		}
		// Stays false on failure, so a later call tries to register again.
		this.flag = registered;
	}

	/**
	 * Moves to WAITING. failureAt is kept from the first failure, so later failures do not push
	 * the recovery time back.
	 */
	public boolean fail(long now) {
		try {
			if (this.flag || this.state == null || !updateLast(now)) {
				return false;
			}
			if (((JSONObject) this.state).getLong("failureAt") == 0) {
				((JSONObject) this.state).put("failureAt", now);
			}
			((JSONObject) this.state).put("phase", "WAITING");
			return save();
		} catch (Throwable unused) {
			return false;
		}
	}

	/**
	 * Returns -1 when the phase is not WAITING, when two recoveries are used up or missing, when
	 * the clock is behind "last", or on overflow. Example: failureAt 5000, recoveries 0, now 8000
	 * gives 5000 + 10000 - 8000 = 7000; a time already past gives 0.
	 */
	public long getRetryDelay(long now) {
		try {
			JSONObject json = (JSONObject) this.state;
			if (json != null && "WAITING".equals(json == null ? "UNKNOWN" : json.optString("phase"))) {
				JSONObject json2 = (JSONObject) this.state;
				int optInt = json2 == null ? 2 : json2.optInt("recoveries", 2);
				if (optInt < 2 && now >= ((JSONObject) this.state).getLong("last")) {
					long failureAt = ((JSONObject) this.state).getLong("failureAt");
					JSONObject json3 = (JSONObject) this.state;
					// The first recovery waits 10 s after the failure, later ones 30 s.
					return Math.max(0L, Math.addExact(failureAt, (json3 != null ? json3.optInt("recoveries", 2) : 2) == 0 ? 10000L : 30000L) - now);
				}
			}
			return -1L;
		} catch (Throwable unused) {
			return -1L;
		}
	}

	/**
	 * Writes synchronously with commit. Any failure sets flag, which blocks every later state
	 * change of this journal.
	 */
	public boolean save() {
		try {
			AcquisitionPayload acquisitionPayload = (AcquisitionPayload) this.host;
			String serialized = ((JSONObject) this.state).toString();
			boolean commit = ((SharedPreferences) acquisitionPayload.data).edit().putString("state", serialized).commit();
			if (!commit) {
				this.flag = true;
			}
			return commit;
		} catch (Throwable unused) {
			this.flag = true;
			return false;
		}
	}

	/**
	 * Unregisters only while flag says registered, then clears it, because unregistering a
	 * receiver twice throws.
	 */
	public void unregisterReceiver() {
		switch (this.kind) {
			case 2:
				EventReceiver receiver = (EventReceiver) this.state;
				Context context = (Context) this.host;
				if (this.flag) {
					context.unregisterReceiver(receiver);
					this.flag = false;
					return;
				}
				return;
			default:
				EventReceiver receiver2 = (EventReceiver) this.state;
				Context context2 = (Context) this.host;
				if (this.flag) {
					context2.unregisterReceiver(receiver2);
					this.flag = false;
					return;
				}
				return;
		}
	}

	/**
	 * Rejects zero, negative and backward times; equal times pass. state must be non-null.
	 */
	public boolean updateLast(long now) throws JSONException {
		if (now <= 0 || now < ((JSONObject) this.state).getLong("last")) {
			return false;
		}
		((JSONObject) this.state).put("last", now);
		return true;
	}

	/**
	 * Backoff is 1 s after the first upload and 3 s after the second. With 0, 3 or no uploads the
	 * journal is closed instead. Example: now 10000 with uploads 2 gives retryAt 13000.
	 */
	public boolean scheduleRetry(long now) {
		JSONObject json = (JSONObject) this.state;
		int optInt = json == null ? 3 : json.optInt("uploads", 3);
		long delay = -1;
		if (optInt > 0 && optInt < 3) {
			delay = optInt == 1 ? 1000L : 3000L;
		}
		if (delay < 0) {
			return finish(now);
		}
		try {
			if (this.flag || this.state == null || !updateLast(now)) {
				return false;
			}
			((JSONObject) this.state).put("phase", "RETRY").put("retryAt", Math.addExact(now, delay));
			return save();
		} catch (Throwable unused) {
			return false;
		}
	}

	@Override
	public String toString() {
		switch (this.kind) {
			case 1:
				StringBuilder sb = new StringBuilder();
				sb.append(super.toString());
				sb.append("{numRequests=");
				sb.append(((Set) this.host).size());
				sb.append(", isPaused=");
				return Strings.appendAndBuild(sb, this.flag, "}");
			default:
				return super.toString();
		}
	}

	/**
	 * Request-tracker role. host holds requests weakly so they can be collected, while state keeps
	 * strong references.
	 */
	public RecoveryJournal() {
		this.kind = 1;
		this.host = Collections.newSetFromMap(new WeakHashMap());
		this.state = new HashSet();
	}

	/**
	 * The application context keeps this object from holding on to an Activity.
	 */
	public RecoveryJournal(Context context, Handler handler, EventListener eventListener) {
		this.kind = 2;
		this.host = context.getApplicationContext();
		this.state = new EventReceiver(this, handler, eventListener, 0);
	}

	public RecoveryJournal(Context context, Handler handler, ReceiverCallback receiverCallback) {
		this.kind = 4;
		this.host = context.getApplicationContext();
		this.state = new EventReceiver(this, handler, receiverCallback, 1);
	}

	/**
	 * The ConnectivityManager is obtained through the cached supplier only when it is used.
	 */
	public RecoveryJournal(Context context) {
		this.kind = 0;
		this.state = new HashSet();
		ConnectivityManagerSupplier managerSupplier = new ConnectivityManagerSupplier(context);
		CachedSupplier cachedSupplier = new CachedSupplier(managerSupplier);
		OutcomeSupplier outcomeSupplier = new OutcomeSupplier(this);
		this.host = new TypedHolder(cachedSupplier, outcomeSupplier);
	}
}
