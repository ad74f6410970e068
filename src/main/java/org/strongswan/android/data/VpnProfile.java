package org.strongswan.android.data;

/** Settings of a strongSwan VPN profile. */
public final class VpnProfile {

    /** Which apps a profile's selected apps are: none, the ones left out, or the only ones in. */
    public enum SelectedAppsHandling {
        SELECTED_APPS_DISABLE(0),
        SELECTED_APPS_EXCLUDE(1),
        SELECTED_APPS_ONLY(2);

        public final int value;

        SelectedAppsHandling(int value) {
            this.value = value;
        }

        /** The handling stored as value; an unknown value means none. */
        public static SelectedAppsHandling fromValue(int value) {
            for (SelectedAppsHandling handling : values()) {
                if (handling.value == value) {
                    return handling;
                }
            }
            return SELECTED_APPS_DISABLE;
        }
    }
}
