/*
 * A MethodHook whose answer is fixed at construction; its name comes from the constructor instead
 * of from HookedMethod.
 */
package com.elvero.ipc;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

/**
 * A fixed answer for a service method: the method named {@code name} returns {@code value}
 * without calling the original. Entries under one name are told apart by the method's return type.
 */
public class ServiceCallArgs extends MethodHook {
    private final String name;
    private final Object value;

    public ServiceCallArgs(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    protected Object dispatch(Object service, Method method, Object[] args) {
        return value;
    }

    @Override
    protected String getMethodName() {
        return name;
    }

    @Override
    boolean fits(Method method) {
        Class<?> type = method.getReturnType();
        // A null value fits any reference return type or void; otherwise the return type is boxed
        // and must accept the value. Example: Integer 5 fits an int-returning method, since int
        // wraps to Integer, but not a boolean one.
        return value == null ? !type.isPrimitive() || type == void.class
                : MethodType.methodType(type).wrap().returnType().isInstance(value);
    }
}
