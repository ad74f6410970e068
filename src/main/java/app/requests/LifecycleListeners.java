/*
 * Passes start, stop and destroy callbacks on to a set of Targets. The set is backed by a
 * WeakHashMap, so it holds its members weakly and does not keep a target reachable by itself. Each
 * callback walks the ArrayList returned by CollectionUtil.snapshot rather than the set itself.
 */
package app.requests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import app.targets.Target;
import app.util.CollectionUtil;

public final class LifecycleListeners implements LifecycleListener {
	/**
	 * Every member must be a Target, because each callback casts its elements and would otherwise
	 * throw ClassCastException.
	 */
	public final Set listeners = Collections.newSetFromMap(new WeakHashMap());

	@Override
	public final void onDestroy() {
		ArrayList targets = CollectionUtil.snapshot(this.listeners);
		int size = targets.size();
		for (int i = 0; i < size; i++) {
			((Target) targets.get(i)).onDestroy();
		}
	}

	@Override
	public final void onStart() {
		ArrayList targets = CollectionUtil.snapshot(this.listeners);
		int size = targets.size();
		for (int i = 0; i < size; i++) {
			((Target) targets.get(i)).onStart();
		}
	}

	@Override
	public final void onStop() {
		ArrayList targets = CollectionUtil.snapshot(this.listeners);
		int size = targets.size();
		for (int i = 0; i < size; i++) {
			((Target) targets.get(i)).onStop();
		}
	}
}
