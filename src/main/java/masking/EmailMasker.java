package masking;

import java.util.ArrayList;
import java.util.List;

/**
 * Shortens e-mail addresses for display: the first character of the local part, "***", then the
 * domain. For example, "alice@example.com" gives "a***@example.com".
 */
public final class EmailMasker {
    private EmailMasker() {
    }

    /** A copy of the list; null gives an empty list. */
    public static ArrayList<Object> toArrayList(List<?> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Null or blank gives "". An address without '@' keeps only its first character. */
    public static String maskEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return "";
        }
        String trimmed = email.trim();
        int at = trimmed.indexOf('@');
        if (at <= 0) {
            return trimmed.charAt(0) + "***";
        }
        return trimmed.charAt(0) + "***" + trimmed.substring(at);
    }
}
