package com.fenrivel.haloswan.views.ultimaterecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import recycler.UltimateRecyclerAdapter;

/**
 * The RecyclerView that UltimateChildRecyclerView specialises. Its scroll state is kept by
 * recycler.UltimateScrollListener: scrollY holds the visible child count, currentPosition the item
 * count and previousPosition the item count before the last change.
 */
public class UltimateRecyclerView extends RecyclerView {

	public enum LayoutType {
		LINEAR,
		GRID,
		STAGGERED
	}

	public static int staticFlag;

	public int scrollY;
	public int currentPosition;
	public int previousPosition;
	public LayoutType layoutType = LayoutType.LINEAR;
	public int[] lastPositions;
	public int firstVisibleItem;
	public int lastVisibleItem;
	public boolean loadPending;
	public int loadTriggerPosition;
	public UltimateRecyclerAdapterFooterStatus footerStatus = UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT;

	public UltimateRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Also shows the status in the footer of an UltimateRecyclerAdapter.
	 */
	public void setFooterStatus(UltimateRecyclerAdapterFooterStatus status) {
		footerStatus = status;
		if (getAdapter() instanceof UltimateRecyclerAdapter) {
			((UltimateRecyclerAdapter) getAdapter()).footerStatus = status;
			getAdapter().notifyDataSetChanged();
		}
	}
}
