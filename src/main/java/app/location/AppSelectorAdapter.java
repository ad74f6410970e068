/*
 * Lists SelectedApplicationItem entries with name, package and icon, and shows a check for every
 * package that selectionDraft reports as selected. createDataViewHolder inflates item_app_selector
 * and caches its views. bindDataItem asks the draft again on each bind, so rebinding the rows is
 * what refreshes their checks after the draft changes.
 */
package app.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch5.TaskDispatcher;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.model.AppProxySelectionDraft;
import com.fenrivel.haloswan.ui.model.SelectedApplicationItem;
import recycler.UltimateRecyclerAdapter;

public final class AppSelectorAdapter extends UltimateRecyclerAdapter {
    public final Context context;
    public TaskDispatcher listener;
    public final AppProxySelectionDraft selectionDraft;

    /**
     * The activity serves only as the Context for inflating rows. The draft reference is shared,
     * so selection changes made through it show up on the next bind.
     */
    public AppSelectorAdapter(BaseActivity activity, AppProxySelectionDraft selectionDraft) {
        this.context = activity;
        this.selectionDraft = selectionDraft;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getDataCount() {
        return items.size();
    }

    @Override
    public final void bindDataItem(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left as they are.
        if (!(holder instanceof AppSelectorViewHolder)) {
            return;
        }
        AppSelectorViewHolder appHolder = (AppSelectorViewHolder) holder;
        View view = appHolder.itemLayout;
        SelectedApplicationItem item = (SelectedApplicationItem) items.get(position);
        appHolder.nameView.setText(item.getShowName());
        appHolder.packageView.setText(item.packageName);
        appHolder.iconView.setImageDrawable(item.icon);
        // Checked state is set both ways on every bind, so a recycled holder never keeps a
        // previous app's check; the row's selected state mirrors it.
        boolean checked = selectionDraft.isSelected(item.packageName);
        appHolder.selectCheckBox.setChecked(checked);
        view.setSelected(checked);
        // Tag the row with its item so click handling can get the app from the clicked view.
        view.setTag(item);
        view.setOnClickListener(new androidx.appcompat.app.c_2(this, 17));
    }

    @Override
    public final RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_selector, parent, false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        AppSelectorViewHolder holder = new AppSelectorViewHolder(view);
        holder.itemLayout = view.findViewById(R.id.layoutItem);
        holder.iconView = view.findViewById(R.id.ivIcon);
        holder.selectCheckBox = view.findViewById(R.id.ivSelect);
        holder.nameView = view.findViewById(R.id.tvName);
        holder.packageView = view.findViewById(R.id.tvPackage);
        return holder;
    }
}
