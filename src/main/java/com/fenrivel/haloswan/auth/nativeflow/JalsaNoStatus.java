/*
 * Parses status strings into a fixed set of flow states; null or unmatched text gives UNKNOWN.
 */
package com.fenrivel.haloswan.auth.nativeflow;

import java.util.Locale;

public enum JalsaNoStatus {
    PENDING,
    VERIFICATION_REQUIRED,
    AUTHORIZED,
    CLAIMED,
    EXPIRED,
    CANCELLED,
    FAILED,
    UNKNOWN;

    public static JalsaNoStatus fromString(String status) {
        if (status == null) return UNKNOWN;
        try {
            // Trims and upper-cases with Locale.US, so " claimed " yields CLAIMED whatever the
            // device locale.
            return JalsaNoStatus.valueOf(status.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
