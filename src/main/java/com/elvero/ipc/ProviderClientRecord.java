/*
 * Maps the mProvider and mNames fields of ActivityThread's ProviderClientRecord class to getter,
 * setter and check methods, each chosen by its annotation.
 */
package com.elvero.ipc;

import android.os.IInterface;

import java.lang.reflect.Field;

/**
 * Reflection proxy for {@code ActivityThread.ProviderClientRecord}.
 */
@ReflectClass("android.app.ActivityThread$ProviderClientRecord")
public interface ProviderClientRecord {
    @FieldGetter
    IInterface mProvider();

    @FieldSetter
    void _set_mProvider(Object value);

    @FieldGetter
    String[] mNames();

    @FieldSetter
    void _set_mNames(Object value);

    @FieldCheck
    Field _check_mProvider();

    @FieldCheck
    Field _check_mNames();
}
