package app.refresh;

import com.fenrivel.haloswan.views.pulltorefresh.PullToRefreshRecyclerView;

/**
 * What a pull on a PullToRefreshRecyclerView loads. Kind 0 is a list without pages (the server
 * list, which its screen refreshes itself): a pull only stops the indicator.
 */
public final class RefreshCallback {
    public final int kind;

    public RefreshCallback(int kind) {
        this.kind = kind;
    }

    public void onRefresh(PullToRefreshRecyclerView view, int pageIndex) {
        view.getLayoutSwipeRefresh().setRefreshing(false);
    }
}
