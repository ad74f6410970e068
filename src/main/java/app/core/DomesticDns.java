package app.core;

import com.android.billingclient.api.b0_2;

import app.halo.PortParser;
import app.text.CharArrays;
import app.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * app-level DNS helper。
 * 仅提供国内 DNS。
 */
public abstract class DomesticDns {

    public static List getDomesticDnsServers() {
        String pref = AppStorage.getStorage().e("pref_domestic_dns");
        if (pref == null) pref = "223.5.5.5";
        Iterable servers = StringUtils.split(pref, new String[]{","}, 0, 6);
        ArrayList filtered = new ArrayList();
        for (Object obj : servers) {
            String item = (String) obj;
            // An entry is kept if it parses as an IP address, starts with "https", "tcp" or
            // "quic", or is exactly "localhost". Anything else is dropped without notice.
            if (PortParser.isIpAddress(item) ||
                    CharArrays.startsWith(item, "https", false) ||
                    CharArrays.startsWith(item, "tcp", false) ||
                    CharArrays.startsWith(item, "quic", false) ||
                    item.equals("localhost")) {
                filtered.add(obj);
            }
        }
        return filtered.isEmpty() ? b0_2.F("223.5.5.5") : filtered;
    }
}
