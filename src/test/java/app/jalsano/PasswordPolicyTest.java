/*
 * Checks the order of checkPassword's rules: the length check comes before the weak-password
 * rules, and null counts as a length failure rather than throwing.
 */
package app.jalsano;

import static org.junit.Assert.assertEquals;

import com.fenrivel.haloswan.ui.auth.JalsaNoInputValidator;

import org.junit.Test;

public class PasswordPolicyTest {

    @Test
    public void lengthIsCheckedFirstThenTheWeakRules() {
        // 7 characters fail on length, and so do 13 (next line). The 8 and 9 character cases below
        // pass that check.
        assertEquals(JalsaNoInputValidator.NewPasswordIssue.LENGTH, PasswordPolicy.checkPassword("Ab3$x7q"));
        assertEquals(JalsaNoInputValidator.NewPasswordIssue.LENGTH, PasswordPolicy.checkPassword("Ab3$x7qLm9#Zp"));
        assertEquals(JalsaNoInputValidator.NewPasswordIssue.LENGTH, PasswordPolicy.checkPassword(null));
        // common list, case folded
        assertEquals(JalsaNoInputValidator.NewPasswordIssue.TOO_WEAK, PasswordPolicy.checkPassword("PassW0rd"));
        // a run taken whole from a keyboard row
        assertEquals(JalsaNoInputValidator.NewPasswordIssue.TOO_WEAK, PasswordPolicy.checkPassword("cdefghij"));
        // one chunk repeated over the whole length
        assertEquals(JalsaNoInputValidator.NewPasswordIssue.TOO_WEAK, PasswordPolicy.checkPassword("ab1ab1ab1"));
        // Contains the keyboard run "cdefgh", but not as the whole password, so it passes.
        assertEquals(JalsaNoInputValidator.NewPasswordIssue.NONE, PasswordPolicy.checkPassword("cdefgh12"));
    }
}
