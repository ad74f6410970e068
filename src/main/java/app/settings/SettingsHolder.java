/*
 * Holds a Settings2 instance next to an initially empty HashMap cache.
 */
package app.settings;

import android.content.Context;

import java.util.HashMap;

import config.Settings2;

public final class SettingsHolder {

    public final Settings2 settings;

    public final HashMap cache = new HashMap<>();

    public SettingsHolder(Context context, Settings2 settings) {
        this.settings = settings;
    }
}
