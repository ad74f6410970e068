/*
 * Shows the email-verification form, wiring the verify button, the resend button and a uiState
 * observer that updates the description and resend views. The fragment owns the resend countdown
 * timer and stops it when its view goes away.
 */
package app.jalsano;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.async.DispatchCallback;
import app.ui.handlers.FormClickListener;

import com.fenrivel.haloswan.R;

public final class VerifyEmailFragment extends AuthBaseFragment{
    public CountDownTimer resendTimer;

    public VerifyEmailFragment(){super(R.layout.fragment_auth_verify_email);}

    @Override
    public final void onDestroyView(){
        CountDownTimer timer=resendTimer;
        // Cancelling here stops further ticks from writing to the destroyed view's resend button.
        if(timer!=null){timer.cancel();}
        resendTimer=null;
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(View view,Bundle bundle){
        EditText code=(EditText)view.findViewById(R.id.editVerificationCode);
        TextView tvError=(TextView)view.findViewById(R.id.tvError);
        TextView tvDescription=(TextView)view.findViewById(R.id.tvVerifyDescription);
        TextView btnResend=(TextView)view.findViewById(R.id.btnResend);
        setupForm(view);
        view.findViewById(R.id.btnVerify).setOnClickListener(new FormClickListener(this,code,tvError,view,3));
        btnResend.setOnClickListener(new androidx.media3.ui.j_2(this,26));
        // Observing with the view lifecycle owner ends updates when this view is destroyed, so a
        // recreated view does not pile up duplicate observers.
        getViewModel().uiState.observe(getViewLifecycleOwner(),new DispatchCallback(this,tvDescription,btnResend,13));
    }
}
