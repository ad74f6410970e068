package app.core;

import app.halo.PortParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * app-level DNS helper。
 * 仅提供国内 DNS。
 */
public abstract class DomesticDns {

    public static List getDomesticDnsServers() {
        String pref = AppStorage.getStorage().decodeString("pref_domestic_dns");
        if (pref == null) pref = "223.5.5.5";
        Iterable servers = StringsKt.split(pref, new String[]{","}, false, 0);
        ArrayList filtered = new ArrayList();
        for (Object obj : servers) {
            String item = (String) obj;
            if (PortParser.isIpAddress(item) ||
                    StringsKt.startsWith(item, "https", false) ||
                    StringsKt.startsWith(item, "tcp", false) ||
                    StringsKt.startsWith(item, "quic", false) ||
                    item.equals("localhost")) {
                filtered.add(obj);
            }
        }
        // When the key is absent or nothing passes the filter, the single fallback address is
        // returned instead, so the result is never empty.
        return filtered.isEmpty() ? Collections.singletonList("223.5.5.5") : filtered;
    }
}
