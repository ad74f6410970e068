/*
 * Builds an order-independent string for a list of HaloServer objects. Each non-null server goes
 * through Gson to a JSON tree, and the runtime fields listed below are removed. The resulting
 * object strings are then sorted and joined in ArrayList.toString form.
 */
package app.vpn.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ServerJsonSerializer {
    public static final Gson gson = new Gson();
    /**
     * These are stripped from each object, so servers that differ only in these fields serialize
     * to the same text.
     */
    public static final String[] removedFields = {
        "id", "pingSelectedCfIp", "supportedProtocolQueue", "currentProtocolIndex",
        "ipsecStatus", "serverPeriodRound", "serverOutIp", "serverOutPeriodRound",
        "ping", "pingResult2", "connectRecord", "queueStatus", "connectRole",
        "pingRatio", "pingDelayTime"
    };
    public String label;

    public static String serialize(List list) {
        ArrayList sorted = new ArrayList();
        if (list != null) {
            for (HaloServer server : (List<HaloServer>) list) {
                if (server == null) {
                    continue;
                }
                Gson serializer = gson;
                JsonTreeWriter writer = new JsonTreeWriter();
                serializer.toJson(server, server.getClass(), writer);
                // get() throws "Expected one JSON element but was ..." when the writer is not complete
                JsonObject jsonObject = writer.get().getAsJsonObject();
                for (String field : removedFields) {
                    jsonObject.remove(field);
                }
                sorted.add(jsonObject.toString());
            }
        }
        Collections.sort(sorted);
        // A null or empty list, or one holding only nulls, gives "[]"; two servers give "[{...},
        // {...}]" in sorted string order.
        return sorted.toString();
    }
}
