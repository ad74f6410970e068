/*
 * Base adapter that puts a list of header views before the data items and, after them, a footer
 * row whose content follows footerStatus. Subclasses supply the data count, data view holders,
 * binding and optional view types, and reserved codes from UltimateRecyclerAdapterStatus mark
 * header and footer positions. When attached, it installs GridSpanSizeLookup on grid layouts, and
 * onViewAttachedToWindow marks non-data holders full-span in staggered grids. Header and footer
 * rows use an empty FrameLayout holder that onBindViewHolder refills on each bind.
 */
package recycler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.views.ultimaterecyclerview.UltimateRecyclerAdapterFooterStatus;
import com.fenrivel.haloswan.views.ultimaterecyclerview.UltimateRecyclerAdapterStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class UltimateRecyclerAdapter extends RecyclerView.Adapter {
    /**
     * Header views, one per leading position. The same View objects are moved into whichever
     * FrameLayout binds them.
     */
    public final ArrayList headers;
    /**
     * Cache of FooterViewFactory objects keyed by footerStatus.code, filled lazily on the first
     * footer bind for each status.
     */
    public final SparseArray footerViews;
    /**
     * Only its size is read here, to place the footer boundary. The data count used by
     * getItemCount comes from getDataCount instead.
     */
    public List items;
    /**
     * Chooses which footer layout the next footer bind inflates. Changing it does not by itself
     * rebind the footer row.
     */
    public UltimateRecyclerAdapterFooterStatus footerStatus;
    // The RecyclerView this adapter is attached to, null while detached.
    public RecyclerView attachedView;

    public UltimateRecyclerAdapter() {
        this.footerStatus = UltimateRecyclerAdapterFooterStatus.FOOTER_DEFAULT;
        this.footerViews = new SparseArray<>();
        this.items = new ArrayList();
        this.headers = new ArrayList<>();
        new Handler(Looper.getMainLooper());
    }

    public final int getHeaderCount() {
        ArrayList arrayList = this.headers;
        if (arrayList == null) {
            return 0;
        }
        return arrayList.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        // The count has no slot of its own for the footer, so a footer position exists only when
        // getDataCount() exceeds items.size(). Example: 2 headers, items.size() 10 and
        // getDataCount() 11 give 13 rows, and row 12 is the footer.
        return getDataCount() + getHeaderCount();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemViewType(int i) {
        // Headers come first and use the reserved HEADER type. Positions past the headers and
        // items use the FOOTER type.
        if (i < this.headers.size()) {
            return UltimateRecyclerAdapterStatus.HEADER.code;
        }
        if (i >= this.items.size() + this.headers.size()) {
            return UltimateRecyclerAdapterStatus.FOOTER.code;
        }
        // Subclass types are looked up with the data index and must stay below HEADER.code,
        // otherwise an IllegalStateException is thrown. With 2 headers, position 5 asks
        // getCustomViewType(3).
        int customViewType = getCustomViewType(i - getHeaderCount());
        if (customViewType < UltimateRecyclerAdapterStatus.HEADER.code) {
            return customViewType;
        }
        throw new IllegalStateException("viewType\u6700\u5927\u503c\u4e0d\u80fd\u8d85\u8fc7UltimRecyclerAdapterStatus.HEADER\u7684\u503c");
    }

    /**
     * By default every data item uses view type 0. Any override must keep each value below
     * HEADER.code.
     */
    public int getCustomViewType(int i) {
        return 0;
    }

    public abstract int getDataCount();

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        attachedView = recyclerView;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only a GridLayoutManager present at attach time gets the lookup. A manager set later
        // keeps its own span sizes.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridSpanSizeLookup(this, gridLayoutManager));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        attachedView = null;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        View footerView;
        View view = holder.itemView;
        ArrayList arrayList = this.headers;
        if (i < arrayList.size()) {
            View view2 = (View) arrayList.get(i);
            // A View can have only one parent, so the header is removed from the container it was
            // last bound into before addView, which would otherwise throw.
            if (view2.getParent() != null) {
                ((ViewGroup) view2.getParent()).removeView(view2);
            }
            if (view instanceof FrameLayout) {
                ((FrameLayout) view).removeAllViews();
                ((FrameLayout) view).addView(view2);
                return;
            }
            return;
        }
        if (i < this.items.size() + this.headers.size()) {
            // Positions are shifted by the header count, so subclasses bind with 0-based data
            // indices.
            bindDataItem(holder, i - getHeaderCount());
            return;
        }
        // For footer rows, status ordinals 1, 2, 3 and 4 map to factory types 2, 0, 4 and 3, and
        // any other ordinal maps to type 1. Each factory is made once per status code with the
        // foot_bg_color resource, which types 1 and 4 ignore.
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout2 = (FrameLayout) view;
            int ordinal = this.footerStatus.ordinal();
            SparseArray sparseArray = this.footerViews;
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        if (ordinal != 4) {
                            if (sparseArray.get(this.footerStatus.code) == null) {
                                FooterViewFactory footerViewFactory = new FooterViewFactory(frameLayout2.getContext(), 1);
                                footerViewFactory.backgroundColor = R.color.foot_bg_color;
                                sparseArray.put(this.footerStatus.code, footerViewFactory);
                            }
                            // The cached factory inflates a new view on every bind. Only the
                            // factory is reused, not the view.
                            footerView = ((FooterViewFactory) sparseArray.get(this.footerStatus.code)).createView();
                        } else {
                            if (sparseArray.get(this.footerStatus.code) == null) {
                                FooterViewFactory footerViewFactory2 = new FooterViewFactory(frameLayout2.getContext(), 3);
                                footerViewFactory2.backgroundColor = R.color.foot_bg_color;
                                sparseArray.put(this.footerStatus.code, footerViewFactory2);
                            }
                            footerView = ((FooterViewFactory) sparseArray.get(this.footerStatus.code)).createView();
                        }
                    } else {
                        if (sparseArray.get(this.footerStatus.code) == null) {
                            FooterViewFactory footerViewFactory3 = new FooterViewFactory(frameLayout2.getContext(), 4);
                            footerViewFactory3.backgroundColor = R.color.foot_bg_color;
                            sparseArray.put(this.footerStatus.code, footerViewFactory3);
                        }
                        footerView = ((FooterViewFactory) sparseArray.get(this.footerStatus.code)).createView();
                    }
                } else {
                    if (sparseArray.get(this.footerStatus.code) == null) {
                        FooterViewFactory footerViewFactory4 = new FooterViewFactory(frameLayout2.getContext(), 0);
                        footerViewFactory4.backgroundColor = R.color.foot_bg_color;
                        sparseArray.put(this.footerStatus.code, footerViewFactory4);
                    }
                    footerView = ((FooterViewFactory) sparseArray.get(this.footerStatus.code)).createView();
                }
            } else {
                if (sparseArray.get(this.footerStatus.code) == null) {
                    FooterViewFactory footerViewFactory5 = new FooterViewFactory(frameLayout2.getContext(), 2);
                    footerViewFactory5.backgroundColor = R.color.foot_bg_color;
                    sparseArray.put(this.footerStatus.code, footerViewFactory5);
                }
                footerView = ((FooterViewFactory) sparseArray.get(this.footerStatus.code)).createView();
            }
            // Old content is cleared first so a recycled container never holds two footers.
            frameLayout2.removeAllViews();
            if (footerView != null) {
                frameLayout2.addView(footerView);
            }
        }
    }

    public abstract void bindDataItem(RecyclerView.ViewHolder holder, int i);

    public abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup viewGroup, int i);

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Creation keys on the status ordinal. Ordinals 1 and 2 get an empty FrameLayout that is
        // match-parent wide and wrap-content high, wrapped in a FooterViewHolder. Everything else
        // goes to createDataViewHolder with the raw view type.
        int ordinal = UltimateRecyclerAdapterStatus.fromCode(i).ordinal();
        if (ordinal != 1) {
            if (ordinal != 2) {
                return createDataViewHolder(viewGroup, i);
            }
            Context context = viewGroup.getContext();
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
            return new FooterViewHolder(frameLayout);
        }
        Context context2 = viewGroup.getContext();
        FrameLayout frameLayout2 = new FrameLayout(context2);
        frameLayout2.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        return new FooterViewHolder(frameLayout2);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        int i = holder.getItemViewType();
        View view = holder.itemView;
        // Sets the layout params' full-span flag only for non-data holders in a staggered grid.
        // Other layouts are untouched.
        if (UltimateRecyclerAdapterStatus.fromCode(i).ordinal() != 0 && (view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams)) {
            ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).setFullSpan(true);
        }
    }

    /**
     * Stores the caller's list itself, so later changes to that list are seen here, then rebinds
     * all rows. getItemCount still takes the data count from getDataCount.
     */
    public void setItems(ArrayList arrayList) {
        this.items = arrayList;
        notifyDataSetChanged();
    }
}
