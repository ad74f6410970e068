/*
 * Holds one language row's layout, check icon, flag image, title and divider;
 * LanguageAdapter.createDataViewHolder assigns them after construction.
 */
package app.location;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class LanguageViewHolder extends RecyclerView.ViewHolder {
    public View itemLayout;
    public ImageView selectIconView;
    public ImageView flagView;
    public TextView titleView;
    public View dividerView;

    public LanguageViewHolder(View view) {
        super(view);
    }
}
