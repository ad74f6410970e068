/*
 * Exposes a fixed set of Android application package names, filled once when the class is
 * initialized; the abstract class exists only to hold this static set.
 */
package net.ip;

import java.util.HashSet;

public abstract class TorrentClientPackages {

    /**
     * This is a public, mutable HashSet, so membership checks use exact string equality.
     */
    public static final HashSet knownClientPackages;

    static {
        knownClientPackages = new HashSet();

        knownClientPackages.clear();
        knownClientPackages.add("com.utorrent.client");
        knownClientPackages.add("com.bittorrent.client");
        knownClientPackages.add("com.checketry.downloadmanager");
        knownClientPackages.add("com.delphicoder.flud");
        knownClientPackages.add("com.frostwire.android");
        knownClientPackages.add("org.proninyaroslav.libretorrent");
        knownClientPackages.add("intelligems.torrdroid");
        knownClientPackages.add("hu.tagsoft.ttorrent.lite");
        knownClientPackages.add("com.easelifeapps.torrz");
        knownClientPackages.add("co.we.torrent");
    }
}
