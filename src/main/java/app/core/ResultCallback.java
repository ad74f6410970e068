package app.core;

import java.util.function.Consumer;

import kotlin.jvm.functions.Function1;

/** Hands the result a StopFuture completes with to a Kotlin callback (kind 0). */
public final class ResultCallback implements Consumer {
    public final Function1 callback;
    public final int kind;

    public ResultCallback(Function1 callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void accept(Object result) {
        callback.invoke(result);
    }
}
