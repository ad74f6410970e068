/*
 * Hosts a full-size banner ad. The constructor inflates a layout with a skip label and a content
 * container and adds it so it fills this view. Ad views go into layoutAdContent, and detaching
 * from the window empties that container again.
 */
package com.fenrivel.haloswan.ui.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callbacks.VpnUtils;

import com.fenrivel.haloswan.R;

public class BannerFullAdView extends LinearLayout {

    public final LinearLayout layoutAdContent;
    public final TextView skipAdView;

    public BannerFullAdView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        VpnUtils.readDisplayMetrics(getContext());
        // Inflated without a parent, so the layout root's own size parameters are ignored; the
        // MATCH_PARENT parameters given to addView below decide its size instead.
        final View view = View.inflate(getContext(), R.layout.layout_banner_full_ad, null);
        skipAdView = view.findViewById(R.id.tvSkipAd);
        this.layoutAdContent = view.findViewById(R.id.layoutAdContent);
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START;
        skipAdView.setLayoutParams(layoutParams);
       addView(view, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMaxWidth(final int maxWidth) {
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Anything placed in the content container is dropped on detach, so a view that is
        // attached again later starts with an empty container.
        this.layoutAdContent.removeAllViews();
    }

    public void setShowDialog(boolean b) {
    }
}
