/*
 * Holds the state of one loaded ad as public fields that callers read and write directly: type
 * codes, load, expiry and display times, impression count, revenue value and currency, status and
 * mediation type. The two typed accessors return the same object cast to a narrower type when it
 * is one, and toString prints a subset of the fields.
 */
package app.ads2;

import app.ads.AdSlot;
import app.util.AppUtils;
import app.video.VideoAdView;

public class AdBaseView {
    public int adType = 0;
    public int adSubtype = 0;
    public String adName;
    public String adTitle;
    public String adTag = "";
    public int level = 0;
    public long loadTime = 0;
    public long expireTime = 0;
    public long lastShownTime = 0;
    public long impressionCount = 0;
    public String adPlacement = "";
    public long cacheTime = 0;
    public double adValue = 0.0;
    public String adCurrency = "";
    public int adStatus = 0;

    public String adMediationType = "none";
    public AppUtils parentAd;
    public int adSlot;


    /**
     * Returns null rather than throwing when this object is not an AdSlot, so callers must
     * null-check the result.
     */
    public final AdSlot asNativeAd() {
        return this instanceof AdSlot ? (AdSlot) this : null;
    }

    public final VideoAdView asVideoAd() {
        return this instanceof VideoAdView ? (VideoAdView) this : null;
    }

    @Override
    public final String toString() {
        return "AdBaseView{" +
                "hashcode=" + hashCode() +
                "adType=" + adType +
                "adValue=" + adValue +
                "adMediationType=" + adMediationType +
                ", adName='" + adName + '\'' +
                ", level=" + level +
                ", adStatus=" + adStatus +
                '}';
    }
}
