package app.jalsano;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.t_2;

import com.fenrivel.haloswan.R;

/**
 * This is the password-success screen. Its one button is relabelled with the sign-in text and
 * given a click handler.
 */
public final class PasswordSuccessFragment extends t_2 {

    public PasswordSuccessFragment() {
        super(R.layout.layout_account_password_success);
    }

    @Override
    public final void I(View view, Bundle savedInstanceState) {
        TextView button =
                (TextView)
                        view.findViewById(R.id.btnPasswordSuccess);
        button.setText(R.string.native_auth_sign_in);
        button.setOnClickListener(new androidx.media3.ui.j_2(this, 24));
    }
}
