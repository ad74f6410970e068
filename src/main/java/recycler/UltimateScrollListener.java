/*
 * On every scroll event, refreshes the item-count and visible-range fields of the
 * UltimateRecyclerView it was built with, then decides whether to mark a load as pending.
 * currentPosition holds the layout manager's item count and previousPosition the count before it
 * last changed, and scrollY holds the laid-out child count. How the visible range is read depends
 * on layoutType's ordinal. loadPending and loadTriggerPosition prevent a second mark until the
 * item count grows.
 */
package recycler;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.fenrivel.haloswan.views.ultimaterecyclerview.UltimateRecyclerAdapterFooterStatus;
import com.fenrivel.haloswan.views.ultimaterecyclerview.UltimateRecyclerView;

public final class UltimateScrollListener extends RecyclerView.OnScrollListener {
    public final UltimateRecyclerView recyclerView;

    public UltimateScrollListener(UltimateRecyclerView ultimateRecyclerView) {
        super();
        this.recyclerView = ultimateRecyclerView;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
    public final void onScrolled(RecyclerView recyclerView, int i, int i2) {
        super.onScrolled(recyclerView, i, i2);
        int i3 = UltimateRecyclerView.staticFlag;
        UltimateRecyclerView ultimateRecyclerView = this.recyclerView;
        RecyclerView.LayoutManager layoutManager = ultimateRecyclerView.getLayoutManager();
        // Holds the number of laid-out children, used below as the size of one screen of items.
        ultimateRecyclerView.scrollY = layoutManager.getChildCount();
        int D = layoutManager.getItemCount();
        int i4 = ultimateRecyclerView.currentPosition;
        // previousPosition moves only when the count changes, so it keeps the count from before
        // the latest data change across many scroll events.
        if (D != i4) {
            ultimateRecyclerView.previousPosition = i4;
        }
        ultimateRecyclerView.currentPosition = D;
        int ordinal = ultimateRecyclerView.layoutType.ordinal();
        // Ordinals 0 and 1 cast to LinearLayoutManager and ordinal 2 to
        // StaggeredGridLayoutManager, so layoutType must match the real manager or the cast throws
        // ClassCastException. Other ordinals leave the visible fields unchanged.
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                    // Allocated once at the span count. If the span count later grows, the size
                    // check in the find calls throws.
                    if (ultimateRecyclerView.lastPositions == null) {
                        ultimateRecyclerView.lastPositions = new int[staggeredGridLayoutManager.getSpanCount()];
                    }
                    // Both passes write into lastPositions: the first visible positions give the
                    // min, then the last visible positions give the max.
                    staggeredGridLayoutManager.findFirstVisibleItemPositions(ultimateRecyclerView.lastPositions);
                    // Entries of -1 are skipped. For first {4, -1, 7} and last {6, -1, 9}, first is 4
                    // and last is 9. If every entry is -1, first becomes Integer.MAX_VALUE and last
                    // becomes 0.
                    int i8 = Integer.MAX_VALUE;
                    for (int i9 : ultimateRecyclerView.lastPositions) {
                        if (i9 != -1 && i9 < i8) {
                            i8 = i9;
                        }
                    }
                    ultimateRecyclerView.firstVisibleItem = i8;
                    staggeredGridLayoutManager.findLastVisibleItemPositions(ultimateRecyclerView.lastPositions);
                    int i10 = 0;
                    for (int i11 : ultimateRecyclerView.lastPositions) {
                        if (i11 != -1 && i10 < i11) {
                            i10 = i11;
                        }
                    }
                    ultimateRecyclerView.lastVisibleItem = i10;
                }
            } else {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                ultimateRecyclerView.firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                ultimateRecyclerView.lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        } else {
            LinearLayoutManager linearLayoutManager2 = (LinearLayoutManager) layoutManager;
            ultimateRecyclerView.firstVisibleItem = linearLayoutManager2.findFirstVisibleItemPosition();
            ultimateRecyclerView.lastVisibleItem = linearLayoutManager2.findLastVisibleItemPosition();
        }
        // A pending load is cleared once the item count exceeds the count recorded when it was
        // set, that is, after new items arrive.
        if (ultimateRecyclerView.loadPending) {
            int i12 = ultimateRecyclerView.currentPosition;
            if (i12 > ultimateRecyclerView.loadTriggerPosition) {
                ultimateRecyclerView.loadPending = false;
                ultimateRecyclerView.loadTriggerPosition = i12;
            }
        }
        // Near the end means either the last visible position has reached halfway between the old
        // and new counts (integer division), or the first visible position is within one screen of
        // children of the end. Example: previous 20 and current 40 give 20 + 10 = 30, so
        // lastVisibleItem 30 passes. Failing that, with 8 children, a firstVisibleItem of 32 or
        // more passes.
        boolean z = ultimateRecyclerView.lastVisibleItem >= ultimateRecyclerView.previousPosition + ((ultimateRecyclerView.currentPosition - ultimateRecyclerView.previousPosition) / 2);
        if (!z) {
            z = ultimateRecyclerView.currentPosition - ultimateRecyclerView.scrollY <= ultimateRecyclerView.firstVisibleItem;
        }
        // Marks only while the footer status is FOOTER_LOADING_FINISH and nothing is pending, and
        // records the count to wait past.
        if (ultimateRecyclerView.footerStatus == UltimateRecyclerAdapterFooterStatus.FOOTER_LOADING_FINISH && !ultimateRecyclerView.loadPending && z) {
            ultimateRecyclerView.loadPending = true;
            ultimateRecyclerView.loadTriggerPosition = ultimateRecyclerView.currentPosition;
        }
    }
}
