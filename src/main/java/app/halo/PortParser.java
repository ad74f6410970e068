package app.halo;

import android.content.Context;

import java.io.File;
import java.net.InetAddress;

/** Reads port settings and tells IP literals (and CIDR ranges) from host names. */
public final class PortParser {
    public static final PortParser INSTANCE = new PortParser();

    /** The directory the core reads its geo data (geosite, geoip) from, once prepared. */
    public static volatile String assetPath;

    /** Prepares the core environment before a controller is made: its geo data directory. */
    public void prepare(Context context) {
        File dir = new File(context.getFilesDir(), "assets");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        assetPath = dir.getAbsolutePath();
    }

    /** Describes the prepared core environment, as telemetry records it with a core start. */
    public static String describe() {
        return "libv2ray assets=" + assetPath;
    }

    /**
     * The port written in text, or defaultPort when text is null or not a number.
     */
    public static int parsePortOrDefault(int defaultPort, String text) {
        if (text == null) return defaultPort;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultPort;
        }
    }

    /**
     * True for an IPv4 or IPv6 literal, also with a port ("1.2.3.4:80", "[::1]:80"); host names are
     * never looked up.
     */
    public static boolean isIpAddress(String value) {
        if (value == null) return false;
        String addr = value.trim();
        if (addr.isEmpty()) return false;
        if (addr.startsWith("[")) {
            int end = addr.indexOf(']');
            if (end < 0) return false;
            return isIpv6(addr.substring(1, end));
        }
        if (addr.indexOf(':') != addr.lastIndexOf(':')) return isIpv6(addr);
        int colon = addr.indexOf(':');
        if (colon >= 0) addr = addr.substring(0, colon);
        return isIpv4(addr);
    }

    /**
     * True for an IP literal or a range such as "10.0.0.0/8" or "fc00::/7".
     */
    public static boolean isIpOrCidr(String value) {
        if (value == null) return false;
        int slash = value.indexOf('/');
        if (slash < 0) return isIpAddress(value);
        String prefix = value.substring(slash + 1);
        String addr = value.substring(0, slash);
        int bits;
        try {
            bits = Integer.parseInt(prefix);
        } catch (NumberFormatException e) {
            return false;
        }
        if (isIpv4(addr)) return bits >= 0 && bits <= 32;
        return isIpv6(addr) && bits >= 0 && bits <= 128;
    }

    static boolean isIpv4(String addr) {
        String[] parts = addr.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) return false;
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) return false;
            }
            if (Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    static boolean isIpv6(String addr) {
        if (addr.indexOf(':') < 0) return false;
        for (int i = 0; i < addr.length(); i++) {
            char c = addr.charAt(i);
            if (!(Character.digit(c, 16) >= 0 || c == ':' || c == '.')) return false;
        }
        try {
            // A literal with ':' is parsed, not resolved.
            InetAddress.getByName(addr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
