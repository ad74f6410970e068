/*
 * Binds AdBaseView items from the inherited items list into rows inflated from item_ad_view. Each
 * row shows the ad's name with its mediation type, its tag, and one timestamp chosen by the ad's
 * status. createDataViewHolder looks up a row's views once and keeps them in an AdViewHolder, and
 * bindDataItem fills them for each position. activity and dateFormat are public fields set from
 * outside, so they must be assigned before rows are created and bound.
 */
package app.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads2.AdBaseView;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;
import recycler.UltimateRecyclerAdapter;

import java.text.Format;
import java.text.SimpleDateFormat;

public final class AdAdapter extends UltimateRecyclerAdapter {
    public BaseActivity activity;
    public SimpleDateFormat dateFormat;

    @Override
    public final long getItemId(int position) {
        // Ids are just positions, so an item's id changes if the list is reordered or an item is
        // inserted before it.
        return position;
    }

    @Override
    public final int getDataCount() {
        return items.size();
    }

    @Override
    public final void bindDataItem(RecyclerView.ViewHolder holder, int position) {
        Format dateFormat = this.dateFormat;
        if (holder instanceof AdViewHolder) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            View v = adViewHolder.itemView;
            TextView failureView = adViewHolder.failureView;
            AdBaseView item = (AdBaseView) items.get(position);
            adViewHolder.titleView.setText(item.adName + "(" + item.adMediationType + ")");
            adViewHolder.adUnitIdView.setText(item.adTag);
            String time = "";
            String status = "";
            // Hide the failure line first because holders are recycled: a row that last showed a
            // status 3 item would otherwise keep its placement text visible.
            failureView.setVisibility(View.GONE);
            // Status picks the timestamp: 1 shows loadTime, 2 shows expireTime, and 3 shows
            // lastShownTime plus adPlacement in the failure line. Any other status leaves the time
            // blank. Cases 1 to 3 dereference dateFormat, so it must be set before such an item is
            // bound.
            switch (item.adStatus) {
                case 1:
                    time = dateFormat.format(item.loadTime);
                    break;
                case 2:
                    time = dateFormat.format(item.expireTime);
                    break;
                case 3:
                    time = dateFormat.format(item.lastShownTime);
                    failureView.setText(item.adPlacement);
                    failureView.setVisibility(View.VISIBLE);
                    break;
            }
            adViewHolder.statusView.setText(status);
            adViewHolder.timeView.setText(time);
            // The row view carries its item as a tag, so whatever handles the click can reach the
            // ad through the clicked view.
            v.setTag(item);
            v.setOnClickListener(new androidx.appcompat.app.c_2(this, 16));

        }
    }

    @Override
    public final RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_ad_view, parent, false);
        // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height, so each row fills the list's
        // width and is as tall as its content.
        v.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        AdViewHolder viewHolder = new AdViewHolder(v);
        viewHolder.titleView = v.findViewById(R.id.tvTitle);
        viewHolder.adUnitIdView = v.findViewById(R.id.tvAdUnitId);
        viewHolder.timeView = v.findViewById(R.id.tvTime);
        viewHolder.statusView = v.findViewById(R.id.tvStatus);
        viewHolder.failureView = v.findViewById(R.id.tvFailure);
        return viewHolder;
    }
}
