/*
 * The class holds no state or logic; its only member is the nested enum.
 */
package com.fenrivel.haloswan.ui.auth.provider;

/** Holds the reasons a Google credential is unavailable. */
public final class GoogleCredentialCoordinator {

    /**
     * Eight constants; reordering them changes their ordinals.
     */
    public enum UnavailableReason {
        PLAY_SERVICES_UNAVAILABLE,
        PLAY_SERVICES_CHECK_FAILED,
        CREDENTIAL_PROVIDER_UNAVAILABLE,
        NO_CREDENTIAL,
        UNSUPPORTED_CREDENTIAL,
        EMPTY_ID_TOKEN,
        TOKEN_PARSE_FAILED,
        REQUEST_FAILED
    }
}
