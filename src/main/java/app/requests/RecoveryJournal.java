/*
 * Keeps the JSON journal of an upload and recovery cycle in SharedPreferences under the key
 * "state". createJournal builds a fresh record and validate checks a record read back. finish,
 * fail and scheduleRetry move the journal between phases. Each first advances "last" through
 * updateLast, which rejects non-positive or backward times, and then persists with save. After any
 * failed save, flag stays set and those methods refuse further changes.
 */
package app.requests;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.UUID;

import app.acquisition2.AcquisitionPayload;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecoveryJournal {
	// Role-specific flag: failed commit, paused requests or registered receiver.
	public boolean flag;
	// Selects which of the constructor roles this instance plays.
	public final int kind;
	public final Object host;
	/**
	 * The journal JSONObject; null counts as closed in isClosed and makes every changing method
	 * return false.
	 */
	public Object state;

	public RecoveryJournal(AcquisitionPayload acquisitionPayload) {
		this.kind = 3;
		this.host = acquisitionPayload;
	}

	/**
	 * The result passes validate only when scope is 64 lowercase hex characters and now is
	 * positive.
	 */
	public static JSONObject createJournal(long now, String scope) throws JSONException {
		return new JSONObject().put("schema", 1).put("scope", scope).put("id", UUID.randomUUID().toString()).put("phase", "NEW").put("last", now).put("uploads", 0).put("recoveries", 0).put("failureAt", 0).put("retryAt", 0);
	}

	/**
	 * Only Integer or Long values are accepted. A double such as 1.0 or a numeric string throws
	 * IllegalStateException, and a missing key throws JSONException.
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
	 * Throws IllegalStateException on any broken rule: uploads in 0..3, recoveries in 0..2, last
	 * positive, failureAt in 0..last and retryAt not negative.
	 */
	public static void validate(JSONObject json) throws JSONException {
		if (getLongField(json, "schema") != 1 || !json.getString("scope").matches("[0-9a-f]{64}")) {
			throw new IllegalStateException();
		}
		String string = json.getString("id");
		// The id must survive a round trip through UUID parsing, ignoring case; a short form such
		// as "1-1-1-1-1" parses but prints padded, so it fails.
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
		// A payload field also requires an instance field, and both must be 64 lowercase hex
		// characters.
		if (json.has("payload") && (!json.getString("payload").matches("[0-9a-f]{64}") || !json.getString("instance").matches("[0-9a-f]{64}"))) {
			throw new IllegalStateException();
		}
		// WAITING needs a failure time, and UPLOADING or RETRY need a payload and at least one
		// upload.
		if (("WAITING".equals(json.getString("phase")) && longField4 == 0) || (("UPLOADING".equals(json.getString("phase")) || "RETRY".equals(json.getString("phase"))) && (!json.has("payload") || longField == 0))) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Sets phase CLOSED and saves. Any error returns false, and the in-memory "last" may already
	 * have advanced when the save fails.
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

	public boolean isClosed() {
		JSONObject json = (JSONObject) this.state;
		return json == null || "CLOSED".equals(json.optString("phase"));
	}

	/**
	 * failureAt keeps the time of the first failure, so repeated failures do not push back the
	 * recovery delay.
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
	 * Returns the milliseconds until recovery, 0 when recovery is due, or -1 in these cases: the
	 * phase is not WAITING, recoveries is 2 or more or missing, now is before last, or an error
	 * occurs. With failureAt 50000 and now 55000, recoveries 0 gives 5000, and recoveries 1 gives
	 * 25000.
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
	 * Uses a blocking commit. A false result or an exception sets flag, and nothing in this class
	 * clears it again.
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
	 * now must be positive and not earlier than last; a time equal to last is accepted.
	 */
	public boolean updateLast(long now) throws JSONException {
		if (now <= 0 || now < ((JSONObject) this.state).getLong("last")) {
			return false;
		}
		((JSONObject) this.state).put("last", now);
		return true;
	}

	/**
	 * One upload waits 1 s and two wait 3 s. Zero uploads, three or more, a missing count or no
	 * state closes the journal through finish instead. For example, uploads 2 and now 10000 give
	 * phase RETRY with retryAt 13000.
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
}
