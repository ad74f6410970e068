/*
 * Bare ViewHolder around the FrameLayout containers the adapter creates for its non-data rows.
 */
package recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class FooterViewHolder extends RecyclerView.ViewHolder {
    public FooterViewHolder(View itemView) {
        super(itemView);
    }
}
