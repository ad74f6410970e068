/*
 * Binds LanguageItem rows from the inherited items list. Each row shows the locale's display name,
 * a flag image from the app's assets, a check icon on the row at selectedPosition, and a divider
 * under every row but the last. Clicks go to a LanguageClickListener built for each row with its
 * position and item. activity must be set before rows are created.
 */
package app.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.LanguageUtils;
import bootstrap.ActivityBootstrapper;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.model.LanguageItem;
import recycler.UltimateRecyclerAdapter;
import flags.FlagLoader;

import java.util.Locale;

public final class LanguageAdapter extends UltimateRecyclerAdapter {
    public BaseActivity activity;
    public FlagLoader flagLoader;
    /**
     * Index of the row shown as current. It is compared with each bound position, so a value
     * outside 0 to size-1 marks no row.
     */
    public int selectedPosition;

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
        if (!(holder instanceof LanguageViewHolder)) {
            return;
        }
        LanguageViewHolder languageHolder = (LanguageViewHolder) holder;
        View view = languageHolder.itemLayout;
        LanguageItem item = (LanguageItem) items.get(position);
        languageHolder.titleView.setText(LanguageUtils.getDisplayName(item.languageCountry));
        String languageCountry = item.languageCountry;
        // Flag icon name chosen by the language part of the locale; null for unknown languages
        String flagName;
        if (languageCountry != null) {
            // Normalize before matching so "en_US", " EN-us " and "en-us" all yield the language
            // "en". The steps are: trim, turn underscores into hyphens, lowercase with the root
            // locale so the device locale has no effect, then keep the text before the first
            // hyphen.
            String normalized = languageCountry.trim().replace('_', '-').toLowerCase(Locale.ROOT);
            String language = normalized.split("-", 2)[0];
            switch (language) {
                case "ar":
                    flagName = "";
                    break;
                case "bn":
                    flagName = "";
                    break;
                case "de":
                    flagName = "";
                    break;
                case "en":
                    flagName = "";
                    if (!"".equals(normalized)) {
                        flagName = "";
                    }
                    break;
                case "es":
                    flagName = "";
                    break;
                case "fa":
                    flagName = "";
                    break;
                case "fr":
                    flagName = "";
                    break;
                case "hi":
                    flagName = "";
                    break;
                case "id":
                    flagName = "";
                    break;
                case "ja":
                    flagName = "";
                    break;
                case "my":
                    // A "my" locale loads flagicons/MM.png from the assets.
                    flagName = "MM";
                    break;
                case "ru":
                    flagName = "";
                    break;
                case "ur":
                    flagName = "";
                    break;
                // Any language not listed gets a null flag name and so a null flag URL.
                default:
                    flagName = null;
                    break;
            }
        } else {
            flagName = null;
        }
        String flagUrl = flagName != null ? "file:///android_asset/flagicons/" + flagName + ".png" : null;
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
        // The same globe drawable is given for all three drawable arguments, including when
        // flagUrl is null.
        ActivityBootstrapper.loadImage(activity, flagUrl, languageHolder.flagView, R.drawable.halo_ic_globe, R.drawable.halo_ic_globe, R.drawable.halo_ic_globe);
        // The check icon and selected state are set both ways on every bind, so a recycled holder
        // never keeps the check of a row bound earlier.
        languageHolder.selectIconView.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);
        view.setSelected(selectedPosition == position);
        // With three items, positions 0 and 1 show the divider, while position 2 (size - 1) hides
        // it with GONE so it takes no space.
        languageHolder.dividerView.setVisibility(position < items.size() - 1 ? View.VISIBLE : View.GONE);
        view.setTag(item);
        // A new listener is made on each bind and captures this position and item; the view tag
        // holds the same item for the listener to read.
        view.setOnClickListener(new LanguageClickListener(this, position, item));
    }

    @Override
    public final RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_language, parent, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        LanguageViewHolder holder = new LanguageViewHolder(view);
        holder.itemLayout = view.findViewById(R.id.layoutItem);
        holder.selectIconView = view.findViewById(R.id.ivSelect);
        holder.flagView = view.findViewById(R.id.ivLanguageFlag);
        holder.titleView = view.findViewById(R.id.tvTitle);
        holder.dividerView = view.findViewById(R.id.divider);
        return holder;
    }
}
