/*
 * Shows the password-success screen and relabels its one button as the sign-in action.
 */
package app.jalsano;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrivel.haloswan.R;

public final class PasswordSuccessFragment extends Fragment {

    public PasswordSuccessFragment() {
        super(R.layout.layout_account_password_success);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        TextView button =
                (TextView)
                        view.findViewById(R.id.btnPasswordSuccess);
        // The label is set in code, replacing any text the layout gives the button.
        button.setText(R.string.native_auth_sign_in);
        button.setOnClickListener(new androidx.media3.ui.j_2(this, 24));
    }
}
