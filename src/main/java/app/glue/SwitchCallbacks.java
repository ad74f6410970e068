package app.glue;

import android.util.Log;

import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import io.reactivex.functions.Consumer;

import app.teltetor.CountryRules;

/**
 * One class serves many callback interfaces; `kind`, fixed at construction, picks the branch, and
 * any kind not matched falls to each method's default.
 */
public final class SwitchCallbacks implements Consumer {
	public final int kind;

	@Override
	public final void accept(Object t) {
		// Kinds other than 21 must be given a Throwable or the cast fails.
		switch (kind) {
			case 21: {
				final var subscription = (SubscriptionInfo) t;
				final var rules = CountryRules.getInstance();
				// Locking on the shared instance keeps the null check and the store together, so
				// two callers cannot both find it empty.
				synchronized (rules) {
					// Only the first non-null subscription is kept.
					if (rules.subscription == null && subscription != null) {
						rules.subscription = subscription;
					}
				}
			} break;
			default: {
				final var throwable = (Throwable) t;
				Log.w("SubscriptionPreferences", "Unable to restore display-only price cache");
			}
		}
	}

	public SwitchCallbacks(int kind) {
		this.kind = kind;
	}
}
