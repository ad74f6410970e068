/*
 * Span lookup the adapter installs on a GridLayoutManager when it is attached, so non-data rows
 * can fill a whole grid line while data items stay one column wide. Each call reads the adapter's
 * view type for the position and the manager's current span count.
 */
package recycler;

import androidx.recyclerview.widget.GridLayoutManager;

import com.fenrivel.haloswan.views.ultimaterecyclerview.UltimateRecyclerAdapterStatus;

public final class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final UltimateRecyclerAdapter adapter;
    public final GridLayoutManager layoutManager;

    public GridSpanSizeLookup(UltimateRecyclerAdapter ultimateRecyclerAdapter, GridLayoutManager gridLayoutManager) {
        super();
        this.adapter = ultimateRecyclerAdapter;
        this.layoutManager = gridLayoutManager;
    }

    @Override // androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
    public final int getSpanSize(int i) {
        // Items whose view type maps to a non-zero status ordinal span all columns. All other
        // items take 1.
        if (UltimateRecyclerAdapterStatus.fromCode(this.adapter.getItemViewType(i)).ordinal() != 0) {
            return this.layoutManager.getSpanCount();
        }
        return 1;
    }
}
