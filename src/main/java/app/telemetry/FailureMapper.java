package app.telemetry;

import app.authflow.AuthInfo;
import app.ixsatec.ErrorClassifier;

import java.util.Locale;

/**
 * Turns a failure reason string (a broadcast reason such as "config_failed" or "no_protocol", or a
 * disconnect reason) into the failure telemetry reports: the error family of the reason as the
 * stage, the lower-cased reason as the code, and the reason as given as the detail.
 */
public abstract class FailureMapper {
    public static AuthInfo map(String reason) {
        String code = reason == null || reason.trim().isEmpty() ? "unknown" : reason.trim().toLowerCase(Locale.ROOT);
        String stage = ErrorClassifier.category(code).toLowerCase(Locale.ROOT);
        return new AuthInfo(stage, code, reason, 1);
    }
}
