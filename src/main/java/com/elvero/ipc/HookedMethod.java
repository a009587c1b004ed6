/*
 * Read at runtime by MethodHook.name, which is why it is retained; when present, it wins over
 * getMethodName.
 */
package com.elvero.ipc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a {@link MethodHook} nested in a hook class: the name of the service method it intercepts. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HookedMethod {
    String value();
}
