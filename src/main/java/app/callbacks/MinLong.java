/*
 * Long binary operator that returns the smaller operand, usable as a reducer such as
 * LongStream.reduce.
 */
package app.callbacks;

import java.util.function.LongBinaryOperator;

public final class MinLong
        implements LongBinaryOperator {
    @Override
    public final long applyAsLong(long left, long right) {
        return Math.min(left, right);
    }
}
