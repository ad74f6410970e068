package app.connectflow;

import com.fenrivel.haloswan.ui.MainActivity;

import java.util.function.BooleanSupplier;

import app.ads.AdCallback2;

/** The condition of a ConnectAction: the connect attempt it was made for is still the current one. */
public final class EligibilityCheck implements BooleanSupplier {
    public final AdCallback2 coordinator;
    public final MainActivity mainActivity;
    public final long sessionId;

    public EligibilityCheck(AdCallback2 coordinator, MainActivity mainActivity, long sessionId) {
        this.coordinator = coordinator;
        this.mainActivity = mainActivity;
        this.sessionId = sessionId;
    }

    @Override
    public boolean getAsBoolean() {
        return coordinator.isAttemptActive(mainActivity, sessionId);
    }
}
