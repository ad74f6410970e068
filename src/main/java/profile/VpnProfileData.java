package profile;

import com.fenrivel.haloswan.ui.model.HaloServer;

import org.strongswan.android.data.VpnProfile;

/** The IKEv2 profile CharonVpnService hands to charon for one server. */
public final class VpnProfileData {
    public String name;
    public String gateway;
    public int port;
    public String username;
    public String password;
    public String psk;
    public VpnProfile.SelectedAppsHandling selectedAppsHandling = VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE;
    /** Package names separated by spaces. */
    public String selectedApps;

    /** The profile of server: its domain (else its IP) as gateway, its IKE port and credentials. */
    public static VpnProfileData fromServer(HaloServer server) {
        VpnProfileData profile = new VpnProfileData();
        profile.name = server.getShowName();
        profile.gateway = server.serverDomain != null && !server.serverDomain.isEmpty() ? server.serverDomain : server.serverIp;
        profile.port = server.serverPortIk;
        profile.username = server.account;
        profile.password = server.decryptPasswordIk != null ? server.decryptPasswordIk : server.decryptPassword;
        profile.psk = server.psk;
        return profile;
    }
}
