/*
 * Wraps an installed application for a selectable list. Its label and icon are loaded once in the
 * constructor, and items sort by package name with locale-aware comparison.
 */
package com.fenrivel.haloswan.ui.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.text.Collator;

public class SelectedApplicationItem implements Comparable<SelectedApplicationItem> {

    private final ApplicationInfo info;
    public final String name;
    public final Drawable icon;
    public String packageName;

    public boolean selected;

    public SelectedApplicationItem(PackageManager packageManager, ApplicationInfo info) {
        this.info = info;
        this.packageName = info.packageName;
        final CharSequence applicationLabel = info.loadLabel(packageManager);
        this.name = applicationLabel == null ? this.packageName : applicationLabel.toString();
        this.icon = info.loadIcon(packageManager);
    }

    /**
     * name can still be empty when the label is an empty string, hence this second fallback to the
     * package name.
     */
    public String getShowName() {
        return !TextUtils.isEmpty(name) ? name : packageName;
    }

    @Override
    public String toString() {
        return packageName;
    }

    @Override
    public int compareTo(SelectedApplicationItem selectedApplicationItem) {
        // Compares package names, not display names, using the default locale's Collator, so the
        // order can change with the device locale.
        return Collator.getInstance().compare(this.toString(), selectedApplicationItem.toString());
    }
}
