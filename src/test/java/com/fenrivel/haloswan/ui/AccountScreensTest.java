/*
 * Drives the profile's account screens through AccountScreens against backend routes kept by
 * AuthRoutes. Before each test the routes are reset, an account is added and signed in, and the
 * profile must show its email; after each test the app is closed. The tests cover a password
 * change, the device list with a removal, a token refresh after the signing key changes, and
 * account deletion through its keyword dialog.
 */
package com.fenrivel.haloswan.ui;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.haloswan.AccountScreens;
import com.fenrivel.haloswan.AppRunner;
import com.fenrivel.haloswan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.auth.AuthManager;
import backend.AuthRoutes;

/**
 * The account screens reached from the profile of a signed-in account, against the backend
 * stand-in: change the password, list and remove devices, delete the account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {
    /**
     * One AccountScreens per test instance; its runner.current is the screen the tests read
     * strings and views from.
     */
    final AccountScreens s = new AccountScreens();

    @Before
    public void signIn() throws Exception {
        // Reset first, so requests() and the accounts hold only what this test adds.
        AuthRoutes.reset();
        StandInHost.startBackend();
        AuthRoutes.addAccount("bo@mail.example", "Green4tree!");
        s.openProfile();
        s.signIn("bo@mail.example", "Green4tree!");
        assertEquals("bo@mail.example", s.text(R.id.tvEmail));
    }

    @After
    public void closeApp() {
        s.close();
    }

    @Test
    public void changePasswordRefusesAWrongCurrentOneThenChangesIt() throws Exception {
        s.tap(R.id.layoutChangePassword);
        s.runTo(ChangePasswordActivity.class, 2000);
        s.run(500);
        s.type(R.id.editCurrentPassword, "Wrong4tree!");
        s.type(R.id.editNewPassword, "Red5apple!x");
        s.type(R.id.editConfirmPassword, "Red5apple!x");
        // The first submit uses a wrong current password; the retry changes only that field, since
        // the new and confirm fields keep their text.
        s.tap(R.id.btnSubmitPassword);
        s.run(1500);
        assertEquals(s.string(R.string.account_password_current_incorrect), s.text(R.id.tvPasswordError));
        s.type(R.id.editCurrentPassword, "Green4tree!");
        s.tap(R.id.btnSubmitPassword);
        s.run(1500);
        assertNotNull(s.text(R.id.tvPasswordSuccessMessage));
        // A changed password ends the session: the account signs in again with the new one.
        assertFalse(AuthManager.getInstance().isLoggedIn());
        s.tap(R.id.btnPasswordSuccess);
        s.runTo(UserProfileActivity.class, 2000);
        s.signIn("bo@mail.example", "Red5apple!x");
        assertEquals("bo@mail.example", s.text(R.id.tvEmail));
    }

    @Test
    public void devicesListsThisDeviceAndRemovesAnother() throws Exception {
        AuthRoutes.addDevice("bo@mail.example", "Pixel Other");
        s.tap(R.id.layoutManageDevices);
        s.runTo(DeviceManagementActivity.class, 2000);
        s.run(1500);
        // Two devices, this one and the one added above; the summary formats the count with
        // AuthRoutes.MAX_DEVICES.
        assertEquals(s.runner.current.getString(R.string.device_management_summary, 2, AuthRoutes.MAX_DEVICES), s.text(R.id.tvDeviceSummary));
        View other = row("Pixel Other");
        // The current device's row is the one showing the current-device label.
        assertTrue(AppRunner.findText(row(s.string(R.string.device_management_current)), s.string(R.string.device_management_current)) != null);
        other.findViewById(R.id.btnRemoveDevice).performClick();
        s.run(300);
        // Removal takes effect only after the confirmation dialog.
        s.confirmDialog();
        s.run(1000);
        assertEquals(null, row("Pixel Other"));
        assertEquals(s.runner.current.getString(R.string.device_management_summary, 1, AuthRoutes.MAX_DEVICES), s.text(R.id.tvDeviceSummary));
    }

    @Test
    public void aRefusedTokenIsRefreshedOnceAndTheTierComesFromUserinfo() throws Exception {
        AuthRoutes.setTier("bo@mail.example", "PRO");
        AuthRoutes.rotateSigningKey();
        s.tap(R.id.layoutManageDevices);
        s.runTo(DeviceManagementActivity.class, 2000);
        s.run(1500);
        // The screen still loads its one device after the key change.
        assertEquals(s.runner.current.getString(R.string.device_management_summary, 1, AuthRoutes.MAX_DEVICES), s.text(R.id.tvDeviceSummary));
        int tokenCalls = 0;
        for (String call : AuthRoutes.requests()) if (call.equals("POST /protocol/openid-connect/token")) tokenCalls++;
        // requests() holds every call since the reset in signIn, so the 2 includes any token
        // request the sign-in itself made.
        assertEquals(2, tokenCalls);
        s.runner.current.finish();
        s.runTo(UserProfileActivity.class, 2000);
        s.run(1500);
        // Still free, although the backend now holds PRO for the account.
        assertEquals(s.string(R.string.profile_tier_free), s.text(R.id.tvTier));
        // The tier the backend gives (userinfo's entitlements.halo) shows from the next sign-in.
        s.tap(R.id.btnSignOut);
        s.confirmDialog();
        s.signIn("bo@mail.example", "Green4tree!");
        s.run(1000);
        assertEquals(s.string(R.string.account_premium_member), s.text(R.id.tvTier));
    }

    @Test
    public void deleteAccountRefusesAWrongKeywordThenDeletesAndSignsOut() throws Exception {
        s.tap(R.id.layoutAccountOther);
        s.runTo(AccountOtherActivity.class, 2000);
        // The button is enabled once the screen's refresh is done.
        StandInHost.until(s.runner, () -> s.view(R.id.btnDeleteAccount).isEnabled());
        s.tap(R.id.btnDeleteAccount);
        // The first dialog is a confirmation; the keyword dialog comes after it.
        s.confirmDialog();
        AlertDialog keyword = (AlertDialog) AccountScreens.dialog();
        // The text field is the first child of the dialog's input container.
        TextView input = (TextView) ((ViewGroup) keyword.findViewById(R.id.dialogInputField)).getChildAt(0);
        input.setText("delete");
        // A text other than the keyword leaves the positive button disabled.
        assertFalse(keyword.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText(s.string(R.string.profile_delete_keyword));
        keyword.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.run(1500);
        assertTrue(AuthRoutes.requests().contains("POST /api/v1/account-deletion/request"));
        assertFalse(AuthRoutes.hasAccount("bo@mail.example"));
        assertFalse(AuthManager.getInstance().isLoggedIn());
        // The dialog shown after deletion must be dismissed before the profile screen returns.
        s.confirmDialog();
        s.runTo(UserProfileActivity.class, 2000);
        // Signed out, the profile shows the guest state.
        assertEquals(s.string(R.string.account_guest_identity), s.text(R.id.tvEmail));
        assertEquals(s.string(R.string.profile_guest_subtitle), s.text(R.id.tvTier));
    }

    /** The device row that shows this text, or null. */
    View row(String text) {
        ViewGroup list = (ViewGroup) s.view(R.id.layoutDevices);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.findText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }
}
