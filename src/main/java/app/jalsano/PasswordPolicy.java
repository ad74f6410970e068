/*
 * Judges a new password in ordered checks and returns the first issue found. It gives LENGTH when
 * the password is null or outside 8 to 12 characters. It gives TOO_WEAK when the lowercase form is
 * a listed common password, lies wholly inside an alphabet, digit or keyboard-row run, or repeats
 * one short chunk. Otherwise it gives NONE.
 */
package app.jalsano;

import com.fenrivel.haloswan.ui.auth.JalsaNoInputValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class PasswordPolicy {

    public static final HashSet COMMON_PASSWORDS =
            new HashSet<>(
                    Arrays.asList(
                            "password",
                            "password1",
                            "password123",
                            "12345678",
                            "123456789",
                            "1234567890",
                            "qwertyui",
                            "qwerty123",
                            "abc12345",
                            "abcdefgh",
                            "11111111",
                            "00000000",
                            "iloveyou",
                            "welcome1",
                            "admin123",
                            "1q2w3e4r",
                            "passw0rd",
                            "p@ssw0rd"));
    public static final String[] SEQUENTIAL_PATTERNS = {
        "0123456789",
        "9876543210",
        "abcdefghijklmnopqrstuvwxyz",
        "zyxwvutsrqponmlkjihgfedcba",
        "qwertyuiop",
        "poiuytrewq",
        "asdfghjkl",
        "lkjhgfdsa"
    };

    public static JalsaNoInputValidator.NewPasswordIssue checkPassword(CharSequence password) {
        if (password == null || password.length() < 8 || password.length() > 12) {
            return JalsaNoInputValidator.NewPasswordIssue.LENGTH;
        }
        String s = password.toString();
        // Lowercasing with Locale.ROOT makes every later check case-insensitive, so "PassWord1"
        // matches "password1", and it avoids locale-specific case rules.
        String normalized = s.toLowerCase(Locale.ROOT);
        if (COMMON_PASSWORDS.contains(normalized)) {
            return JalsaNoInputValidator.NewPasswordIssue.TOO_WEAK;
        }
        // Any run taken from an alphabet, digit or keyboard row counts as weak.
        for (String pattern : SEQUENTIAL_PATTERNS) {
            // The whole password must be a substring of the run: "defghijk" is rejected, while
            // "abcdefgz" is not.
            if (pattern.contains(normalized)) {
                return JalsaNoInputValidator.NewPasswordIssue.TOO_WEAK;
            }
        }
        // Reject passwords built from one short chunk repeated over the whole length.
        int maxChunk = Math.min(4, normalized.length() / 2);
        for (int chunk = 1; chunk <= maxChunk; chunk++) {
            if (normalized.length() % chunk != 0) {
                continue;
            }
            boolean repeating = true;
            for (int index = chunk; index < normalized.length(); index++) {
                if (normalized.charAt(index) != normalized.charAt(index % chunk)) {
                    repeating = false;
                    break;
                }
            }
            if (repeating) {
                return JalsaNoInputValidator.NewPasswordIssue.TOO_WEAK;
            }
        }
        return JalsaNoInputValidator.NewPasswordIssue.NONE;
    }
}
