package com.fenrivel.haloswan.views.ultimaterecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The RecyclerView that UltimateChildRecyclerView specialises.
 */
public class UltimateRecyclerView extends RecyclerView {

	public UltimateRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
