/*
 * Base for hooks that replace a system-service object with a dynamic proxy. install gets the
 * original from createService and proxies every interface of the original's class hierarchy, with
 * this object as handler. It then lets the subclass put the proxy in place. Each proxied call is
 * sent to the first registered hook whose name and fits agree, or else forwarded to the saved
 * original. install is synchronized and rebuilds only when nothing is installed or isChanged
 * reports the proxy lost.
 */
package com.elvero.ipc;

import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A system-service hook: {@link #install()} wraps the original service object
 * ({@link #createService()}) in a proxy and puts the proxy in its place ({@link #installService}).
 * Calls to the proxy go to the hook's {@link MethodHook} for the method, else to the original.
 */
public abstract class BaseHook implements InvocationHandler {

    private final String tag = getClass().getSimpleName();
    /** The original service binder, wrapped by {@link #addService}. */
    private final IBinder binder;
    private final List<MethodHook> hooks = new ArrayList<>();
    private Object service;
    private Object proxy;

    protected BaseHook(IBinder binder) {
        this.binder = binder;
        // Called from the constructor, so an override runs before the subclass's own field
        // initializers and sees those fields at their default values.
        addHooks();
    }

    /** The original service object the proxy wraps and forwards to; null where it can't be had. */
    protected abstract Object createService();

    /** Puts the proxy ({@link #getProxy()}) in place of the original service object. */
    protected abstract void installService(Object proxy, Object service);

    /** Whether the installed proxy has been lost (its place holds another object again). */
    public boolean isChanged() {
        return false;
    }

    /** Whether this hook is installed at all. */
    public boolean isEnabled() {
        return true;
    }

    /** Registers the hook's entries: the nested {@link HookedMethod} classes. */
    protected void addHooks() {
        for (Class<?> nested : getClass().getDeclaredClasses()) {
            if (nested.isAnnotationPresent(HookedMethod.class) && MethodHook.class.isAssignableFrom(nested)) {
                try {
                    // Each hook class needs a no-argument constructor, which a static nested class
                    // has but an inner class does not; a failure aborts construction with
                    // IllegalStateException.
                    addHook((MethodHook) nested.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(nested.getName(), e);
                }
            }
        }
    }

    protected void addHook(MethodHook hook) {
        hooks.add(hook);
    }

    /** Forgets the proxy and the original, so that the next install wraps afresh. */
    protected void reset() {
        service = null;
        proxy = null;
    }

    public Object getProxy() {
        return proxy;
    }

    /**
     * Installs the proxy unless the hook is disabled or its original can't be had (each is
     * reported); a proxy still in place is kept.
     *
     * @return whether the proxy is in place
     */
    public synchronized boolean install() {
        if (!isEnabled()) {
            ErrorReporter.info(tag, "disabled, not installed");
            return false;
        }
        // With the default isChanged, a second install keeps the existing proxy and returns true
        // without rebuilding.
        if (proxy != null && !isChanged()) {
            return true;
        }
        // Clearing the old pair first means a failed createService leaves proxy null, so the next
        // install tries again.
        reset();
        Object original = createService();
        if (original == null) {
            ErrorReporter.warn(tag, "no original service, not installed");
            return false;
        }
        // service is set before installService so that calls arriving once the proxy is live
        // forward to the original.
        service = original;
        // The LinkedHashSet in interfaces drops an interface listed by both a class and its
        // superclass, since newProxyInstance rejects repeated interfaces.
        proxy = Proxy.newProxyInstance(original.getClass().getClassLoader(), interfaces(original.getClass()), this);
        installService(proxy, original);
        ErrorReporter.info(tag, "installed");
        return true;
    }

    /**
     * Publishes the original binder, with the proxy as its local interface, in the service
     * manager's cache under {@code name}.
     */
    protected void addService(String name) {
        if (binder == null) {
            ErrorReporter.warn(tag, "no service binder to publish");
            return;
        }
        // The wrapper forwards every binder call to the real binder except queryLocalInterface.
        // Code that asks this cached binder for its local interface therefore gets the hooked
        // proxy.
        IBinder hooked = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (self, method, args) -> {
                    if (method.getName().equals("queryLocalInterface")) {
                        // Reads the proxy field at call time, so after reset it answers null until
                        // install runs again.
                        return proxy;
                    }
                    try {
                        return method.invoke(binder, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps so that callers see the binder's own exception rather than
                        // InvocationTargetException.
                        throw e.getCause();
                    }
                });
        Map<String, IBinder> cache = ServiceManagerHolder.get().sCache();
        // A null cache publishes nothing, and nothing is reported.
        if (cache != null) {
            cache.put(name, hooked);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            for (MethodHook hook : hooks) {
                // The first match in registration order wins: the name must be equal and fits must
                // accept the method.
                if (method.getName().equals(hook.name()) && hook.fits(method)) {
                    return hook.dispatch(service, method, args);
                }
            }
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            // Unwraps so the original's exceptions reach the caller as the service threw them.
            throw e.getCause();
        }
    }

    private static Class<?>[] interfaces(Class<?> type) {
        Set<Class<?>> all = new LinkedHashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                all.add(i);
            }
        }
        return all.toArray(new Class<?>[0]);
    }
}
