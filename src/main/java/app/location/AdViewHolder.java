/*
 * Holds the five text views of one ad row; AdAdapter.createDataViewHolder assigns them from the
 * inflated layout right after construction.
 */
package app.location;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class AdViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView adUnitIdView;
    public TextView timeView;
    public TextView statusView;
    public TextView failureView;

    public AdViewHolder(View itemView) {
        super(itemView);
    }
}
