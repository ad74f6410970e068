/*
 * Builds the reset-password form. It wires show/hide toggles for both password fields and hands
 * the code, password and confirm fields to an AuthSubmitClickListener in mode 1, which runs its
 * reset branch.
 */
package app.jalsano;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivel.haloswan.R;

public final class ResetPasswordFragment extends AuthBaseFragment{
    public ResetPasswordFragment(){super(R.layout.fragment_auth_reset_password);}
    @Override
    public final void onViewCreated(View view, Bundle bundle){
        EditText editCode=(EditText)view.findViewById(R.id.editResetCode);
        EditText editPassword=(EditText)view.findViewById(R.id.editPassword);
        EditText editConfirm=(EditText)view.findViewById(R.id.editConfirmPassword);
        TextView tvError=(TextView)view.findViewById(R.id.tvError);
        bindPasswordToggle(editPassword,(ImageView)view.findViewById(R.id.btnTogglePassword));
        bindPasswordToggle(editConfirm,(ImageView)view.findViewById(R.id.btnToggleConfirmPassword));
        setupForm(view);
        // The code field fills the listener's email slot, and the root view is passed as the view
        // to mark while submitting.
        view.findViewById(R.id.btnResetPassword).setOnClickListener(new AuthSubmitClickListener(this,editCode,editPassword,tvError,editConfirm,view,1));
    }
}
