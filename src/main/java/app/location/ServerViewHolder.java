/*
 * Holds references to one server row's layout, flag and selection icons, its title, subtitle,
 * latency, count, detail and status texts, and its section, divider and badge views. Every field
 * starts null and is assigned after construction.
 */
package app.location;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ServerViewHolder extends RecyclerView.ViewHolder {
    public View itemLayout;
    public ImageView flagIcon;
    public ImageView selectIcon;
    public TextView titleView;
    public TextView subtitleView;
    public TextView latencyView;
    public TextView countView;
    public TextView detailView;
    public TextView statusView;
    public View sectionView;
    public View dividerView;
    public View badgeView;

    public ServerViewHolder(View itemView) {
        super(itemView);
    }
}
