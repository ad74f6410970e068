// Lines moved out of src/main/java/app/requests/RecoveryJournal.java: the roles that no app code
// constructs (RecoveryJournal is built only as the acquisition journal, kind 3): the Glide request
// tracker (kind 1: removeRequest, toString), the Glide connectivity monitor singleton (kind 0:
// instance, getInstance, registerNetworkCallback) and the re-registrable broadcast receivers
// (kinds 2 and 4: unregisterReceiver), with their constructors and imports. Not compiled.

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import app.actions.ActionRunnable;
import app.base.TypedHolder;
import app.callbacks.ReceiverCallback;
import app.events.EventListener;
import app.events.EventReceiver;
import app.tasks.Request;
import app.text.Strings;
import app.util.CachedSupplier;

	/**
	 * Volatile, so the unlocked null check in getInstance never sees a half-built instance from
	 * another thread.
	 */
	public static volatile RecoveryJournal instance;
	/**
	 * Double-checked locking takes the lock only while instance is still null, and the second
	 * check stops two racing threads from both building one. The application context is kept
	 * rather than the caller's context.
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
	 * A null request counts as removed. Otherwise the request is dropped from both sets and
	 * cleared only if either set held it.
	 */
	public boolean removeRequest(Request request) {
		if (request == null) {
			return true;
		}
		boolean remove = ((Set) this.host).remove(request);
		// The state removal is the left operand of ||, so it always runs, even when the host set
		// already removed the request.
		boolean removed = ((HashSet) this.state).remove(request) || remove;
		if (removed) {
			request.clear();
		}
		return removed;
	}

	public void registerNetworkCallback() {
		// Registers at most once, returning early when already registered or when the state set is
		// empty.
		if (this.flag || ((HashSet) this.state).isEmpty()) {
			return;
		}
		TypedHolder typedHolder = (TypedHolder) this.host;
		ConnectivityManager connectivityManager = (ConnectivityManager) ((CachedSupplier) typedHolder.extra).get();
		boolean registered = false;
		// Records whether a network is active before the callback is registered.
		typedHolder.closed = connectivityManager.getActiveNetwork() != null;
		try {
			((ConnectivityManager) ((CachedSupplier) typedHolder.extra).get()).registerDefaultNetworkCallback((ActionRunnable) typedHolder.source);
			registered = true;
		} catch (RuntimeException e2) {
			if (Log.isLoggable("ConnectivityMonitor", 5)) {
				Log.w("ConnectivityMonitor", "Failed to register callback", e2);
			}
		}
		// The flag is set only when registration did not throw, so after a failure a later call
		// tries again.
		this.flag = registered;
	}

	/**
	 * Both branches do the same thing: they unregister only while flag is set and then clear it,
	 * so repeated calls never unregister twice, which Context.unregisterReceiver would reject with
	 * an exception.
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
	 * host holds requests through a WeakHashMap, so it does not keep them alive, while state holds
	 * its requests strongly.
	 */
	public RecoveryJournal() {
		this.kind = 1;
		this.host = Collections.newSetFromMap(new WeakHashMap());
		this.state = new HashSet();
	}

	public RecoveryJournal(Context context, Handler handler, EventListener eventListener) {
		this.kind = 2;
		this.host = context.getApplicationContext();
		this.state = new EventReceiver(this, handler, eventListener, 0);
	}

	/**
	 * Differs from the kind 2 constructor only in the callback type and in the last EventReceiver
	 * argument, 1 instead of 0.
	 */
	public RecoveryJournal(Context context, Handler handler, ReceiverCallback receiverCallback) {
		this.kind = 4;
		this.host = context.getApplicationContext();
		this.state = new EventReceiver(this, handler, receiverCallback, 1);
	}

	public RecoveryJournal(Context context) {
		this.kind = 0;
		this.state = new HashSet();
		ConnectivityManagerSupplier managerSupplier = new ConnectivityManagerSupplier(context);
		CachedSupplier cachedSupplier = new CachedSupplier(managerSupplier);
		OutcomeSupplier outcomeSupplier = new OutcomeSupplier(this);
		this.host = new TypedHolder(cachedSupplier, outcomeSupplier);
	}
