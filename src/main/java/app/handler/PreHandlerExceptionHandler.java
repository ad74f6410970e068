/*
 * Before API 28, forwards a coroutine exception to the platform's uncaught-exception pre-handler,
 * found through reflection on Thread; from API 28 on it does nothing. The getter is looked up once
 * and cached in _preHandler, with the object itself as the not-yet-looked-up marker. A failed
 * lookup therefore caches null and is not retried.
 */
package app.handler;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import contexts.AbstractContextElement;
import contexts.ExecutionContext;
import coroutines.ExceptionHandler;
import coroutines.ExceptionHandlerKey;

public final class PreHandlerExceptionHandler
extends AbstractContextElement
implements ExceptionHandler {
    // Cached pre-handler getter; holds this object until the lookup has run.
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        super(ExceptionHandlerKey.INSTANCE);
    }

    @Override
    public final void handleException(ExecutionContext coroutineContext, Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < 28) {
            Object cached = this._preHandler;
            Thread.UncaughtExceptionHandler handler = null;
            Method method;
            if (cached != this) {
                method = (Method) cached;
            } else {
                try {
                    method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                    // invoke is called with a null receiver, so only a public static getter is
                    // kept; anything else is treated as absent.
                    if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                        method = null;
                    }
                } catch (Throwable ignored) {
                    method = null;
                }
                this._preHandler = method;
            }
            Object preHandler;
            if (method != null) {
                // Exceptions from the invoked getter propagate to the caller as declared.
                preHandler = method.invoke(null, new Object[0]);
            } else {
                preHandler = null;
            }
            // A null or non-handler return means the throwable is not forwarded.
            if (preHandler instanceof Thread.UncaughtExceptionHandler) {
                handler = (Thread.UncaughtExceptionHandler) preHandler;
            }
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), throwable);
            }
        }
    }
}
