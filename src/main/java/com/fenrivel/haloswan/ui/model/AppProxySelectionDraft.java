/*
 * Holds an editable copy of a mode number and a sorted set of package names, so that single
 * packages can be toggled in and out before the selection is used elsewhere.
 */
package com.fenrivel.haloswan.ui.model;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 单独代理配置的临时编辑状态。
 */
public final class AppProxySelectionDraft {
    private int mode;
    private final SortedSet<String> packages;

    public AppProxySelectionDraft(int mode, Collection<String> packages) {
        this.mode = mode;
        // Copying into a TreeSet sorts the names and drops duplicates. A null collection or a null
        // element throws NullPointerException.
        this.packages = new TreeSet<>(packages);
    }

    public int getMode() {
        return mode;
    }

    public SortedSet<String> getSelectedPackages() {
        // Returns a fresh copy, so changes made by the caller never reach the draft.
        return new TreeSet<>(packages);
    }

    public boolean isSelected(String packageName) {
        return packages.contains(packageName);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void toggle(String packageName) {
        if (!packages.remove(packageName)) {
            packages.add(packageName);
        }
    }
}
