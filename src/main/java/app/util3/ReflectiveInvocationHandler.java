/*
 * Forwards every call made on a proxy to one fixed ProxyTarget object by reflection. Each call
 * first resolves the called method again through the class loader that loaded ProxyTarget.
 */
package app.util3;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import proxy.ProxyTarget;

public final class ReflectiveInvocationHandler implements InvocationHandler {
    public final ProxyTarget target;

    public ReflectiveInvocationHandler(ProxyTarget target) {
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ProxyTarget targetObj = target;
        ClassLoader loader = ProxyTarget.class.getClassLoader();

        try {
            // The class is found again by name in ProxyTarget's loader on every call, so the
            // Method invoked is the one that loader sees. getDeclaredMethod matches only methods
            // declared in that exact class.
            Class<?> cls = Class.forName(method.getDeclaringClass().getName(), true, loader);
            Method target = cls.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return target.invoke(targetObj, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers get the exception the target method itself
            // threw; lookup failures are wrapped unchecked instead.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
