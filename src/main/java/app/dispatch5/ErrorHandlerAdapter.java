/*
 * Adapts a two-argument error callback to one of three static g0_2 methods chosen by kind, passing
 * the stored g0_2 and p1_2 ahead of the payload cast to pb_2 and the error cast to CBError, and
 * returning that method's result.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.g0_2;
import com.chartboost.sdk.impl.p1_2;
import com.chartboost.sdk.impl.pb_2;
import com.chartboost.sdk.internal.Model.CBError;

import callbacks.ErrorCallbackInterface;

public final class ErrorHandlerAdapter implements ErrorCallbackInterface {
    public final int kind;
    public final g0_2 owner;
    public final p1_2 second;

    public ErrorHandlerAdapter(g0_2 helper, p1_2 context, int kind) {
        this.kind = kind;
        this.owner = helper;
        this.second = context;
    }

    @Override
    public final Object invoke(Object payload, Object error) {
        switch (this.kind) {
            case 0:
                return g0_2.b(this.owner, this.second, (pb_2) payload, (CBError) error);
            case 1:
                return g0_2.a(this.owner, this.second, (pb_2) payload, (CBError) error);
            default:
                return g0_2.c(this.owner, this.second, (pb_2) payload, (CBError) error);
        }
    }
}
