/*
 * A RecyclerView for use inside another scrolling parent. On touch-down it stops the parent from
 * intercepting the gesture. On each move it hands the gesture back only when the list cannot
 * scroll further in the drag direction.
 */
package com.fenrivel.haloswan.views.ultimaterecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class UltimateChildRecyclerView extends UltimateRecyclerView {

	public float lastY;

	public UltimateChildRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();

			// dy is measured from the touch-down point, because lastY is set only on ACTION_DOWN;
			// a dy of zero is handled like a downward drag and checks scrolling toward the top.
			float dy = y - lastY;
			// Let the parent intercept once this list cannot scroll further in the drag direction
			if (dy < 0) {
				if(!super.canScrollVertically(1)){
					getParent().requestDisallowInterceptTouchEvent(false);
				} else{
					getParent().requestDisallowInterceptTouchEvent(true);
				}

			} else {
				if(!super.canScrollVertically(-1)){
					getParent().requestDisallowInterceptTouchEvent(false);
				} else{
					getParent().requestDisallowInterceptTouchEvent(true);
				}

			}
		}
		return super.dispatchTouchEvent(event);
	}

}
