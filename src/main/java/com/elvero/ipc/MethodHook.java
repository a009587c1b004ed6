/*
 * Base of one intercepted method. name takes the method's name from HookedMethod or else from
 * getMethodName, and fits lets a subclass narrow which of several same-named methods it takes.
 */
package com.elvero.ipc;

import java.lang.reflect.Method;

/**
 * One intercepted service method of a {@link BaseHook}: nested in the hook class, public, static,
 * with a no-argument constructor and {@link HookedMethod} naming the method.
 */
public abstract class MethodHook {

    /**
     * The hook body, called in place of the service method. {@code service} is the original
     * service object (not the proxy); {@code method.invoke(service, args)} makes the original call.
     */
    protected abstract Object dispatch(Object service, Method method, Object[] args) throws Throwable;

    /** The intercepted method's name where no {@link HookedMethod} gives it. */
    protected String getMethodName() {
        // Null here, so a subclass without HookedMethod must override this for name to be
        // non-null.
        return null;
    }

    final String name() {
        HookedMethod hooked = getClass().getAnnotation(HookedMethod.class);
        return hooked != null ? hooked.value() : getMethodName();
    }

    /** Whether this entry answers {@code method} (entries are keyed by name, and may be by more). */
    boolean fits(Method method) {
        // True for every method under the name; ServiceCallArgs narrows the match by return type.
        return true;
    }
}
