/*
 * create resolves the framework class named by the mirror's first recognized class annotation. It
 * wraps that class in a Handler together with the optional instance, behind a proxy of the mirror
 * interface. Each mirror call is sorted by its annotation and looked up afresh on every call,
 * walking up the superclasses and forcing accessibility. A missing class does not fail create: the
 * proxy is still made, and every member call then reports to the single static sink and answers
 * its default.
 */
package com.elvero.ipc;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the mirrors: a mirror is an interface annotated with the framework class it stands for
 * ({@link ReflectClass} and its equals), whose members reach that class's members by reflection,
 * each in the role its annotation gives it:
 * <ul>
 * <li>{@link FieldGetter}, {@link ArrayGetter}, {@link ActivityStartResult}: {@code T name()} reads
 * the field;</li>
 * <li>{@link FieldSetter}: {@code void _set_name(Object)} writes it;</li>
 * <li>{@link FieldCheck}: {@code Field _check_name()} looks it up;</li>
 * <li>{@link CheckAsInterfaceMarker}, {@link ReflectiveCheck}: {@code Method _check_name(params)}
 * looks up the method {@code name(params)};</li>
 * <li>{@link AsInterfaceOwnerMarker}, {@link ReflectiveCall}, {@link CallbackAnnotation} and no
 * annotation: calls the method of the same name and parameters.</li>
 * </ul>
 * A mirror made by {@link #create(Class)} reaches static members; one made by
 * {@link #create(Class, Object)} reaches those of the given instance too. Reflection failures
 * (class or member missing, wrong access) go to the registered {@link ErrorSink} and the member
 * answers null, 0 or false; a lookup answers null for a missing member. An exception thrown by the
 * framework member itself reaches the caller unwrapped.
 */
public final class ClassInstanceFactory {

    /** Receives the mirrors' reflection failures. */
    public interface ErrorSink {
        void report(String tag, String message, Throwable error);
    }

    private static final String TAG = ClassInstanceFactory.class.getSimpleName();

    /**
     * These annotation types declare no common value() member, so className reads value()
     * reflectively from the first one found.
     */
    private static final List<Class<? extends Annotation>> CLASS_ANNOTATIONS = Arrays.asList(
            ReflectClass.class, HiddenClass.class, FrameworkInterface.class, FrameworkClass.class,
            FrameworkTarget.class, BindClass.class, RefClass.class, MirrorClass.class, StubTarget.class,
            RemoteInterface.class);

    /**
     * volatile so that a sink registered on one thread is seen by mirrors used on others; with no
     * sink, failures are dropped.
     */
    private static volatile ErrorSink errorSink;

    private ClassInstanceFactory() {
    }

    public static void register(ErrorSink sink) {
        errorSink = sink;
    }

    /** A mirror of the static members of the class {@code mirror} names. */
    public static <T> T create(Class<T> mirror) {
        return create(mirror, null);
    }

    /** A mirror of {@code instance} (and of the static members of its class). */
    public static <T> T create(Class<T> mirror, Object instance) {
        String className = className(mirror);
        Class<?> target = null;
        try {
            // initialize=true runs static initializers now. A ClassNotFoundException or
            // LinkageError, including a failing initializer, is reported and leaves target null.
            target = Class.forName(className, true, mirror.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            report(mirror.getName() + ": no class " + className, e);
        }
        return mirror.cast(Proxy.newProxyInstance(mirror.getClassLoader(), new Class<?>[] {mirror},
                new Handler(target, instance)));
    }

    private static String className(Class<?> mirror) {
        for (Annotation annotation : mirror.getAnnotations()) {
            if (CLASS_ANNOTATIONS.contains(annotation.annotationType())) {
                try {
                    return (String) annotation.annotationType().getMethod("value").invoke(annotation);
                } catch (ReflectiveOperationException e) {
                    // A recognized annotation without value() is a programming error, so it throws
                    // instead of reporting.
                    throw new IllegalStateException(e);
                }
            }
        }
        // A mirror with no recognized annotation fails create outright rather than going to the
        // sink.
        throw new IllegalArgumentException(mirror.getName() + " names no class");
    }

    private static void report(String message, Throwable error) {
        ErrorSink sink = errorSink;
        if (sink != null) {
            sink.report(TAG, message, error);
        }
    }

    private static final class Handler implements InvocationHandler {
        private final Class<?> target;
        private final Object instance;

        Handler(Class<?> target, Object instance) {
            this.target = target;
            this.instance = instance;
        }

        @Override
        public Object invoke(Object proxy, Method member, Object[] args) throws Throwable {
            if (member.getDeclaringClass() == Object.class) {
                // equals, hashCode and toString are answered by the Handler object itself and
                // never reach the target class.
                return member.invoke(this, args);
            }
            String name = member.getName();
            try {
                if (target == null) {
                    // With no target class, every member takes the failure path: it is reported
                    // and answers the default.
                    throw new ClassNotFoundException(member.getDeclaringClass().getName());
                }
                if (member.isAnnotationPresent(FieldCheck.class)) {
                    // The prefix is removed, so _check_mToken looks up mToken. A missing field
                    // answers null without a report, because findField doesn't throw.
                    return findField(target, strip(name, "_check_"));
                }
                if (member.isAnnotationPresent(CheckAsInterfaceMarker.class)
                        || member.isAnnotationPresent(ReflectiveCheck.class)) {
                    // The lookup uses the mirror method's own parameter types, so these must equal
                    // the framework method's parameter types exactly.
                    return findMethod(target, strip(name, "_check_"), member.getParameterTypes());
                }
                if (member.isAnnotationPresent(FieldSetter.class)) {
                    Field field = field(strip(name, "_set_"));
                    // args[0] is the new value. Setting a non-static field on a mirror with no
                    // instance throws a NullPointerException, which is caught and reported below.
                    field.set(receiver(field), args[0]);
                    return null;
                }
                if (member.isAnnotationPresent(FieldGetter.class) || member.isAnnotationPresent(ArrayGetter.class)
                        || member.isAnnotationPresent(ActivityStartResult.class)) {
                    // The getter uses the member name unchanged: deviceProtectedDataDir() reads
                    // the field deviceProtectedDataDir.
                    Field field = field(name);
                    return field.get(receiver(field));
                }
                Method method = findMethod(target, name, member.getParameterTypes());
                if (method == null) {
                    throw new NoSuchMethodException(target.getName() + '.' + name);
                }
                // Static methods get a null receiver; the arguments pass through as given, and
                // Method.invoke unboxes primitives.
                return method.invoke(receiver(method), args);
            } catch (InvocationTargetException e) {
                // Unwraps so the framework member's own exception reaches the caller as it was
                // thrown.
                throw e.getCause();
            } catch (ReflectiveOperationException | RuntimeException e) {
                report(member.getDeclaringClass().getName() + '.' + name + " failed", e);
                // A proxy returning null for a primitive return type would throw on unboxing, so
                // the default is 0 or false instead.
                return defaultValue(member.getReturnType());
            }
        }

        private Field field(String name) throws NoSuchFieldException {
            Field field = findField(target, name);
            if (field == null) {
                throw new NoSuchFieldException(target.getName() + '.' + name);
            }
            return field;
        }

        private Object receiver(java.lang.reflect.Member member) {
            return Modifier.isStatic(member.getModifiers()) ? null : instance;
        }
    }

    private static String strip(String name, String prefix) {
        return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    }

    private static Field findField(Class<?> type, String name) {
        // The nearest declaration wins, so a subclass field hides a superclass field of the same
        // name; interfaces are not searched.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return accessible(c.getDeclaredField(name));
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> type, String name, Class<?>[] params) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return accessible(c.getDeclaredMethod(name, params));
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        // The fallback getMethod also finds public methods inherited from interfaces, which the
        // superclass walk misses.
        try {
            return accessible(type.getMethod(name, params));
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static <A extends AccessibleObject> A accessible(A member) {
        // If accessibility is refused, the RuntimeException thrown here is caught in invoke and
        // reported as a failure.
        member.setAccessible(true);
        return member;
    }

    private static Object defaultValue(Class<?> type) {
        // Element 0 of a fresh one-element primitive array is that type's zero, so int gives 0 and
        // boolean gives false; void and reference types give null.
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
