package handlers;

/**
 * Progress flags of the splash screen. The splash is ready once its first frame is drawn
 * (windowReady), the system splash is gone or skipped (skipSplash), it is resumed and not
 * destroyed.
 */
public final class ScreenState {
    public boolean skipSplash;
    public boolean allowNavigate;
    public boolean destroyed;
    public boolean resumed;
    public boolean windowReady;
    public boolean fadeScheduled;
    public boolean proceeded;
    public boolean animating;
    public boolean animationDisabled;
    public boolean navigated;

    public boolean isReady() {
        return windowReady && skipSplash && resumed && !destroyed;
    }
}
