package com.fenrivel.haloswan.ui.auth;

import com.fenrivel.haloswan.StandInHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenrivel.haloswan.AccountScreens;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.UserProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.auth.AuthManager;
import backend.AuthRoutes;

/**
 * Sign-in (JalsaNoActivity and its fragments), opened from the profile screen, against the backend
 * stand-in: register and verify, sign in with its errors, reset the password, Google and Apple.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {
    final AccountScreens s = new AccountScreens();

    @Before
    public void openProfile() throws Exception {
        // AuthRoutes is reset before the backend starts, so accounts, codes and recorded requests
        // from an earlier test do not carry over.
        AuthRoutes.reset();
        StandInHost.startBackend();
        s.openProfile();
    }

    @After
    public void closeApp() {
        s.close();
    }

    @Test
    public void registerVerifyWithTheMailedCodeThenSignOut() throws Exception {
        s.tap(R.id.btnSignIn);
        s.runTo(JalsaNoActivity.class, 3000);
        // Gives the sign-in screen 500 ms to settle before its first tap.
        s.run(500);
        s.tap(R.id.btnRegister);
        s.type(R.id.editEmail, "ana@mail.example");
        s.type(R.id.editPassword, "Blue7river!");
        // The confirmation differs only in its last character, and the mismatch error is checked
        // without running the looper, so it is shown on the tap itself.
        s.type(R.id.editConfirmPassword, "Blue7river?");
        s.tap(R.id.btnCreateAccount);
        assertEquals(s.string(R.string.native_auth_password_mismatch), s.text(R.id.tvError));
        s.type(R.id.editConfirmPassword, "Blue7river!");
        s.tap(R.id.btnCreateAccount);
        s.run(1000);
        assertTrue(s.texts().contains(s.string(R.string.native_auth_verification_required)));
        // The resend countdown runs from 60 s.
        assertEquals(s.runner.current.getString(R.string.native_auth_resend_in, 59), s.text(R.id.btnResend));
        // Types a code that cannot be the mailed one: 111111 when the mailed code is 000000, and
        // 000000 otherwise.
        s.type(R.id.editVerificationCode, "000000".equals(AuthRoutes.lastCode("ana@mail.example")) ? "111111" : "000000");
        s.tap(R.id.btnVerify);
        s.run(1000);
        assertEquals(s.string(R.string.native_auth_invalid_code), s.text(R.id.tvError));
        s.type(R.id.editVerificationCode, AuthRoutes.lastCode("ana@mail.example"));
        s.tap(R.id.btnVerify);
        s.runTo(UserProfileActivity.class, 5000);
        assertEquals("ana@mail.example", s.text(R.id.tvEmail));
        assertTrue(AuthManager.getInstance().isLoggedIn());

        s.tap(R.id.btnSignOut);
        s.confirmDialog();
        assertFalse(AuthManager.getInstance().isLoggedIn());
        assertEquals(s.string(R.string.account_guest_identity), s.text(R.id.tvEmail));
        assertTrue(AuthRoutes.requests().contains("POST /protocol/openid-connect/revoke"));
    }

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        AuthRoutes.addAccount("bo@mail.example", "Green4tree!");
        s.tap(R.id.btnSignIn);
        s.runTo(JalsaNoActivity.class, 3000);
        s.run(500);
        s.type(R.id.editEmail, "bo@mail.example");
        // Only the email is filled in, so the empty password fails the length check before any
        // request is made.
        s.tap(R.id.btnSignIn);
        assertEquals(s.string(R.string.native_auth_password_invalid_length), s.text(R.id.tvError));
        // The password now passes the length check but is wrong, so the server's refusal needs the
        // 1000 ms run.
        s.type(R.id.editPassword, "Green4tree?");
        s.tap(R.id.btnSignIn);
        s.run(1000);
        assertEquals(s.string(R.string.native_auth_invalid_credentials), s.text(R.id.tvError));
        s.type(R.id.editPassword, "Green4tree!");
        s.tap(R.id.btnSignIn);
        s.runTo(UserProfileActivity.class, 5000);
        assertEquals("bo@mail.example", s.text(R.id.tvEmail));
    }

    @Test
    public void forgotPasswordSetsANewOneToSignInWith() throws Exception {
        AuthRoutes.addAccount("cy@mail.example", "Old4pass!");
        s.tap(R.id.btnSignIn);
        s.runTo(JalsaNoActivity.class, 3000);
        s.run(500);
        s.tap(R.id.btnForgotPassword);
        s.type(R.id.editEmail, "cy@mail.example");
        s.tap(R.id.btnSendResetCode);
        s.run(1000);
        s.type(R.id.editResetCode, AuthRoutes.lastCode("cy@mail.example"));
        s.type(R.id.editPassword, "New5pass!x");
        s.type(R.id.editConfirmPassword, "New5pass!x");
        s.tap(R.id.btnResetPassword);
        // The reset is given 1500 ms, which covers the request and the success screen appearing.
        s.run(1500);
        assertTrue(s.texts().contains(s.string(R.string.account_password_updated_title)));
        s.tap(R.id.btnPasswordSuccess);
        s.run(1000);
        // After the success button, the sign-in form is used with the new password; the old
        // password is not tried.
        s.type(R.id.editEmail, "cy@mail.example");
        s.type(R.id.editPassword, "New5pass!x");
        s.tap(R.id.btnSignIn);
        s.runTo(UserProfileActivity.class, 5000);
        assertEquals("cy@mail.example", s.text(R.id.tvEmail));
    }

    @Test
    public void googleShowsItsFallbackAndAppleOpensItsPage() throws Exception {
        s.tap(R.id.btnSignIn);
        s.runTo(JalsaNoActivity.class, 3000);
        s.run(500);
        s.tap(R.id.btnGoogle);
        s.run(500);
        System.out.println("GOOGLE: " + AccountScreens.dialogTexts());
        // Dialog texts are printed to the test output before the check, so a failure shows what
        // the dialog contained.
        assertTrue(AccountScreens.dialogTexts().contains(s.string(R.string.native_auth_google_fallback_title)));
        AccountScreens.dialog().dismiss();
        s.run(300);
        s.tap(R.id.btnApple);
        s.run(1000);
        // s.external holds the intent that was sent to open an external page; Apple's sign-in has
        // to point it at appleid.apple.com.
        Intent tab = s.external;
        System.out.println("APPLE: " + tab + " " + s.texts());
        assertEquals("appleid.apple.com", tab.getData().getHost());
    }
}
