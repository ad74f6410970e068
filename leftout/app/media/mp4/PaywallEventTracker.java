// Lines moved out of src/main/java/app/media/mp4/PaywallEventTracker.java: the entry-array
// constructor (PoolEntry) and the Material end-icon constructor (textfield.n_2, widgets.AdCallback2),
// which no app code constructs, with their imports. Not compiled.

import android.content.res.TypedArray;
import android.util.SparseArray;

	public PaywallEventTracker(int size) {
		PoolEntry[] entries = new PoolEntry[size];
		this.listener = entries;
		this.secondaryResId = 0;
	}

	public PaywallEventTracker(com.google.android.material.textfield.n_2 endLayout, widgets.AdCallback2 adCallback) {
		this.listener = new SparseArray();
		this.pendingEvent = endLayout;
		TypedArray typedArray = (TypedArray) adCallback.attributes;
		// An unset attribute gives resource id 0.
		this.primaryResId = typedArray.getResourceId(28, 0);
		this.secondaryResId = typedArray.getResourceId(53, 0);
	}

