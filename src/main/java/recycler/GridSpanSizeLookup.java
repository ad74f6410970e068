package recycler;

import app.base.ComponentBase;

import androidx.recyclerview.widget.GridLayoutManager;

import com.fenrivel.haloswan.views.ultimaterecyclerview.UltimateRecyclerAdapterStatus;

public final class GridSpanSizeLookup extends ComponentBase {
    public final UltimateRecyclerAdapter adapter;
    public final GridLayoutManager layoutManager;

    public GridSpanSizeLookup(UltimateRecyclerAdapter ultimateRecyclerAdapter, GridLayoutManager gridLayoutManager) {
        super();
        this.adapter = ultimateRecyclerAdapter;
        this.layoutManager = gridLayoutManager;
    }

    @Override // app.base.ComponentBase
    public final int getItemSize(int i) {
        // Items whose view type maps to a non-zero status ordinal take layoutManager.F as their
        // size. All other items take 1.
        if (UltimateRecyclerAdapterStatus.fromViewType(this.adapter.getItemViewType(i)).ordinal() != 0) {
            return this.layoutManager.F;
        }
        return 1;
    }
}
