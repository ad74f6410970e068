package adstats;

/**
 * The ad source of slots with adSubtype 2. No such source serves in this build, so a slot of it
 * is never shown (SplashActivity counts it as not shown).
 */
public final class AdStats {
    private static AdStats instance;

    public static synchronized AdStats getInstance() {
        if (instance == null) {
            instance = new AdStats();
        }
        return instance;
    }
}
