/*
 * Holds the process-wide country-code rules and app lifecycle flags behind a lazily created
 * singleton. loadCountryLists reads the remote config and rebuilds the allowed, blocked and
 * excluded sets. Each set comes from its own comma-separated string, and the allowed and excluded
 * sets fall back to built-in lists when that string is blank. VpnManager's country checks then
 * copy or query those sets. Each set is built as a new HashSet and then assigned, so the fields
 * are replaced rather than edited in place.
 */
package app.teltetor;

import app.callbacks.VpnUtils;
import app.remote2.RemoteConfigManager;
import com.fenrivel.haloswan.ui.model.HaloServerRemote;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;
import pay.model.KeyValue;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CountryRules {
    public static CountryRules instance;

    /**
     * Set when the app comes to the foreground, cleared when it goes to the background.
     */
    public final AtomicBoolean canReloadSixtersData = new AtomicBoolean(true);
    /**
     * Whether any activity is started (the app is visible).
     */
    public final AtomicBoolean appForeground = new AtomicBoolean(false);
    /**
     * Set after a long stay in the background (the splash then plays again).
     */
    public final AtomicBoolean canIgnoreTimerCheckLogic = new AtomicBoolean(true);
    /**
     * When the app last went to the background, 0 when it has not.
     */
    public final AtomicLong goingBackgroundTimestamp = new AtomicLong(0L);
    public KeyValue serverTask = null;
    public final AtomicInteger countAtomic = new AtomicInteger(0);

    public volatile SubscriptionInfo subscription;
    public HashSet allowedCountries = new HashSet();
    public HashSet blockedCountries = new HashSet();
    public HashSet excludedCountries = new HashSet();
    public final AtomicLong lastSeenMs = new AtomicLong(0L);
    public final AtomicLong lastUpdateMs = new AtomicLong(0L);

    /**
     * Synchronized on the class so two first callers cannot each create an instance; later calls
     * return the same object.
     */
    public static synchronized CountryRules getInstance() {
        if (instance == null) {
            instance = new CountryRules();
        }
        return instance;
    }

    public synchronized void loadCountryLists() {
        HaloServerRemote remote = RemoteConfigManager.loadRemote();
        // A null remote config counts the same as a blank value and selects the fallback list.
        String proxyCountries = remote != null ? remote.bProxyC2 : null;
        if (VpnUtils.isBlankString(proxyCountries)) {
            proxyCountries = "SA,AE,QA,OM,KW,BH,US,GB,KR,TW,CA,DE,FR,JP,AU,SG,MY";
        }
        HashSet allowedSet = new HashSet();
        String[] allowedArr = proxyCountries.split(",");

        // Each entry is upper-cased but not trimmed, so "SA, AE" yields "SA" and " AE".
        for(int idx = 0; idx < allowedArr.length; ++idx) {
            String code = allowedArr[idx].toUpperCase();
            allowedSet.add(code);
        }

        // The field is swapped for the finished set rather than cleared and refilled.
        this.allowedCountries = allowedSet;
        HaloServerRemote nRemote = RemoteConfigManager.loadRemote();
        String nCountries = nRemote != null ? nRemote.nCountry : null;
        // Unlike the other two lists, the blocked list has no built-in default.
        if (VpnUtils.isBlankString(nCountries)) {
            nCountries = "";
        }
        HashSet blockedSet = new HashSet();
        String[] blockedArr = nCountries.split(",");
        for(int idx = 0; idx < blockedArr.length; ++idx) {
            String code = blockedArr[idx].toUpperCase();
            blockedSet.add(code);
        }

        this.blockedCountries = blockedSet;
        HaloServerRemote tRemote = RemoteConfigManager.loadRemote();
        String tCountries = tRemote != null ? tRemote.tCountry : null;
        if (VpnUtils.isBlankString(tCountries)) {
            tCountries = "IR,TM,MM,AZ,PK,AF,ID,TR,JO,KH,BD,PH,TH,VN,NG,ET,RU,UA,IN,EG,IQ,DZ,KZ,UZ,MA,BR,MX,AR,CL,CO,PE,ZA";
        }
        HashSet excludedSet = new HashSet();
        String[] excludedArr = tCountries.split(",");
        int excludedIdx = 0;

        // The same parsing as the two loops above: upper-case, no trimming, and duplicates
        // collapse in the set.
        while(excludedIdx < excludedArr.length) {
            String excludedCode = excludedArr[excludedIdx].toUpperCase();
            excludedSet.add(excludedCode);
            ++excludedIdx;
        }
        this.excludedCountries = excludedSet;
    }
}
