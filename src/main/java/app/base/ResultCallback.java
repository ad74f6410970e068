package app.base;

import app.auth.AuthResult;
import app.auth.AuthResultCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Kind 14: hands a token result to a thread that waits for it (AuthInterceptor.awaitToken). The
 * result is stored before the latch opens, so the waiter reads it once await returns.
 */
public final class ResultCallback implements AuthResultCallback {
    public final int kind;
    public final AtomicReference holder;
    public final CountDownLatch latch;

    public ResultCallback(int kind, AtomicReference holder, CountDownLatch latch) {
        this.kind = kind;
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public void onAuthResult(AuthResult result) {
        this.holder.set(result);
        this.latch.countDown();
    }
}
