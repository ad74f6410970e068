/*
 * Tests a code point: a nonzero id accepts only Han-script characters, and id 0 accepts whitespace
 * as Character.isWhitespace defines it.
 */
package app.billing;

import java.util.function.IntPredicate;

public final class CharPredicate implements IntPredicate
{
    public final int id;

    public CharPredicate(final int n) {
        this.id = n;
    }

    @Override
    public final boolean test(final int n) {
        final int id = this.id;
        if (id != 0) {
            return Character.UnicodeScript.of(n) == Character.UnicodeScript.HAN;
        }
        return Character.isWhitespace(n);
    }
}
