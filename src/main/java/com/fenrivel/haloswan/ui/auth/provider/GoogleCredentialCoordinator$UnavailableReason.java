package com.fenrivel.haloswan.ui.auth.provider;

/**
 * Reasons a Google credential could not be obtained or used.
 */
public enum GoogleCredentialCoordinator$UnavailableReason {
    PLAY_SERVICES_UNAVAILABLE,
    PLAY_SERVICES_CHECK_FAILED,
    CREDENTIAL_PROVIDER_UNAVAILABLE,
    NO_CREDENTIAL,
    UNSUPPORTED_CREDENTIAL,
    EMPTY_ID_TOKEN,
    TOKEN_PARSE_FAILED,
    REQUEST_FAILED
}
