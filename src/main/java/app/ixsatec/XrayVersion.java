/*
 * Extracts an Xray core version from raw version output and keeps the last valid one in a shared
 * holder.
 */
package app.ixsatec;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class XrayVersion {
    public static final Pattern XRAY_VERSION_PATTERN = Pattern.compile("(?i)xray(?:-core)?\\s+v?([0-9][0-9a-z._+\\-]*)");
    public static final Pattern PLAIN_VERSION_PATTERN = Pattern.compile("[0-9][0-9a-zA-Z._+\\-]*");
    /**
     * Starts as "unknown" and changes only through setVersion.
     */
    public static final AtomicReference version = new AtomicReference("unknown");

    /**
     * Takes the token after "xray" or "xray-core", so "Xray-core v1.8.4 (go1.21)" gives "1.8.4".
     * Otherwise the whole trimmed text must look like a version itself. Results are capped at 32
     * characters, and anything else is "unknown".
     */
    public static String parseVersion(String str) {
        if (str == null) {
            return "unknown";
        }
        String raw = str.trim();
        boolean empty = raw.isEmpty() || "unknown".equalsIgnoreCase(raw);
        String line = raw;
        if (empty) {
            return "unknown";
        }
        Matcher matcher = XRAY_VERSION_PATTERN.matcher(line);
        if (matcher.find()) {
            String value = matcher.group(1);
            return value.length() > 32 ? value.substring(0, 32) : value;
        }
        if (PLAIN_VERSION_PATTERN.matcher(line).matches()) {
            return line.length() > 32 ? line.substring(0, 32) : line;
        }
        return "unknown";
    }

    /**
     * Unparseable input leaves the stored version unchanged.
     */
    public static void setVersion(String str) {
        String parsed = parseVersion(str);
        if ("unknown".equals(parsed)) {
            return;
        }
        String parsed2 = parsed.length() > 32 ? parsed.substring(0, 32) : parsed;
        version.set(parsed2);
    }
}
