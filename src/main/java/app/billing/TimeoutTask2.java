/*
 * Runs one of two launcher actions, chosen by mode. Mode 0 abandons the launch. Any other mode is
 * a launch timeout: if the launcher is still eligible, it logs the reason "timeout", completes
 * with BILLING_ERROR and cancels the billing connection.
 */
package app.billing;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferLaunchResult;

public final class TimeoutTask2 implements Runnable {
    public final int mode;
    public final HomeOfferLauncher controller;

    public TimeoutTask2(HomeOfferLauncher controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                controller.abandon();
                return;
            default:
                final HomeOfferLauncher controller = this.controller;
                // When the launcher no longer passes its eligibility check, the timeout leaves
                // everything untouched.
                if (!controller.checkEligibility()) {
                    return;
                }
                controller.analyticsLogger.setFailureReason("timeout");
                controller.completeWithStatus(HomeOfferLaunchResult.Status.BILLING_ERROR);
                controller.billing.cancelConnect();
        }
    }
}
