/*
 * Mirror interface over the framework's display manager global, built by ClassInstanceFactory. The
 * annotated pair reads and writes its mDm field, either statically or on an instance bound through
 * get(Object).
 */
package com.elvero.ipc;

@HiddenClass("android.hardware.display.DisplayManagerGlobal")
public interface DisplayManagerHolder {
    Object getInstance();

    @FieldGetter
    Object mDm();

    @FieldSetter
    void _set_mDm(Object value);

    static DisplayManagerHolder get() {
        return ClassInstanceFactory.create(DisplayManagerHolder.class);
    }

    static DisplayManagerHolder get(Object instance) {
        return ClassInstanceFactory.create(DisplayManagerHolder.class, instance);
    }
}
