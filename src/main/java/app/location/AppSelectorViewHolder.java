/*
 * Holds one app row's layout, icon, checkbox, name and package views;
 * AppSelectorAdapter.createDataViewHolder assigns them right after construction.
 */
package app.location;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class AppSelectorViewHolder extends RecyclerView.ViewHolder {
    public View itemLayout;
    public ImageView iconView;
    public CheckBox selectCheckBox;
    public TextView nameView;
    public TextView packageView;

    public AppSelectorViewHolder(View view) {
        super(view);
    }
}
