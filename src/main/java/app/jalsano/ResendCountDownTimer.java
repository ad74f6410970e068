/*
 * Counts down the resend delay on a text view once per second and re-enables the view when time
 * runs out.
 */
package app.jalsano;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.fenrivel.haloswan.R;

public final class ResendCountDownTimer extends CountDownTimer {
    public final VerifyEmailFragment owner;
    public final TextView resendView;

    public ResendCountDownTimer(VerifyEmailFragment owner, long m, TextView r) {
        super(m, 1000L);
        this.owner = owner;
        this.resendView = r;
    }

    @Override
    public final void onFinish() {
        TextView btn = resendView;
        btn.setEnabled(true);
        btn.setAlpha(1.0f);
        btn.setText(R.string.native_auth_resend_code);
    }

    @Override
    public final void onTick(long ms) {
        // Rounds up to whole seconds and never shows zero: 1500 ms gives 2, 1 ms gives 1, and 0 ms
        // is raised to 1.
        long sec = Math.max(1L, (ms + 999L) / 1000L);
        String suffix = owner.requireContext().getString(R.string.native_auth_resend_in, new Object[]{sec});
        resendView.setText(suffix);
    }
}
