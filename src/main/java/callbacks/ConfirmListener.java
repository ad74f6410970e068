/*
 * Switches on kind in run; only kind 15 acts, with owner a LanguageClickListener and item the
 * chosen LanguageItem, and any other kind returns without effect.
 */
package callbacks;

import android.content.Context;
import android.view.View;

import app.callbacks.LanguageUtils;
import app.location.LanguageAdapter;
import app.location.LanguageClickListener;
import com.fenrivel.haloswan.ui.model.LanguageItem;

/**
 * The confirm action of a dialog, chosen by kind. Kind 15 (the language list): saves the chosen
 * language in settingsPrefs "settings_language_country", marks its row and tells the list's
 * screen (LanguageAdapter.flagLoader).
 */
public final class ConfirmListener implements Runnable {
    public final Object owner;
    public final View view;
    public final Object item;
    public final int kind;

    public ConfirmListener(Object owner, View view, Object item, int kind) {
        this.owner = owner;
        this.view = view;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 15:
                // Kind 15 needs these exact owner and item types; any other types throw
                // ClassCastException.
                LanguageClickListener listener = (LanguageClickListener) this.owner;
                LanguageAdapter adapter = listener.adapter;
                LanguageItem language = (LanguageItem) this.item;
                // The tag is normalized once, so the saved preference and flagLoader get the same
                // value.
                String tag = LanguageUtils.normalizeLocaleTag(language.languageCountry);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                this.view.getContext().getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE).edit()
                        .putString("settings_language_country", tag).apply();
                // The clicked row becomes the selected one; notifyDataSetChanged redraws every
                // row, so the old selection's mark is cleared too.
                adapter.selectedPosition = listener.position;
                adapter.notifyDataSetChanged();
                // With no flagLoader, only the preference and the list change.
                if (adapter.flagLoader != null) {
                    adapter.flagLoader.onLanguageChanged(tag);
                }
                return;
        }
    }
}
