package probe

import app.teltetor.ServerRuleCache
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * DNS of the VIP route client: a live route rule for the host (ServerRuleCache) puts its address
 * first, ahead of the system lookup's addresses; the system lookup may fail when a rule answers.
 * ProxyFallbackListener puts the rule on cooldown when a direct connect to that address fails.
 */
class NetworkProbe : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val result = ArrayList<InetAddress>()
        val record = ServerRuleCache.getInstance().lookup(hostname)
        val value = record?.value
        // Only an address literal is taken, so the rule never causes a lookup of its own.
        if (value != null && (value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}".toRegex()) || value.contains(":"))) {
            try {
                result.add(InetAddress.getByName(value))
            } catch (e: UnknownHostException) {
            }
        }
        try {
            for (address in Dns.SYSTEM.lookup(hostname)) {
                if (address !in result) result.add(address)
            }
        } catch (e: UnknownHostException) {
            if (result.isEmpty()) throw e
        }
        return result
    }
}
