package com.fenrivel.haloswan.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrivel.haloswan.views.ultimaterecyclerview.UltimateRecyclerView;

import app.refresh.RefreshCallback;

/**
 * A list inside a swipe-to-refresh layout, with a loading indicator and an empty view on top. The
 * empty view (with its message and refresh button) is given by the screen; without one an empty
 * result only hides the rows. A pull asks refreshCallback for page 1.
 */
public class PullToRefreshRecyclerView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
    public final SwipeRefreshLayout refreshLayout;
    public final UltimateRecyclerView recyclerView;
    public final ProgressBar loadingView;
    public View emptyView;
    public TextView emptyMessageView;
    public Button emptyRefreshButton;
    public RefreshCallback refreshCallback;
    public PullToRefreshResultType resultType = PullToRefreshResultType.LOADING;
    public int pageIndex = 1;
    // Set once the view is detached; later results are ignored.
    public boolean released;

    public PullToRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullToRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new UltimateRecyclerView(context, null);
        refreshLayout.addView(recyclerView, new SwipeRefreshLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        refreshLayout.setOnRefreshListener(this);
        addView(refreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingView = new ProgressBar(context);
        LayoutParams loadingParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(CENTER_IN_PARENT);
        addView(loadingView, loadingParams);
        setResultType(PullToRefreshResultType.LOADING);
    }

    public UltimateRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SwipeRefreshLayout getLayoutSwipeRefresh() {
        return refreshLayout;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * LOADING shows only the indicator, LOAD_SUCCESS only the rows, EMPTY and LOAD_FAILURE only the
     * empty view.
     */
    public void setResultType(PullToRefreshResultType type) {
        resultType = type;
        loadingView.setVisibility(type == PullToRefreshResultType.LOADING ? View.VISIBLE : View.GONE);
        refreshLayout.setVisibility(type == PullToRefreshResultType.LOAD_SUCCESS ? View.VISIBLE : View.GONE);
        if (emptyView != null) {
            boolean empty = type == PullToRefreshResultType.EMPTY || type == PullToRefreshResultType.LOAD_FAILURE;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    public void setEmptyMessage(CharSequence message) {
        if (emptyMessageView != null) {
            emptyMessageView.setText(message);
        }
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // An empty view added after a result takes the visibility that result gives it.
        if (child == emptyView && loadingView != null) {
            setResultType(resultType);
        }
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        if (refreshCallback != null) {
            refreshCallback.onRefresh(this, pageIndex);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        released = true;
        super.onDetachedFromWindow();
    }
}
