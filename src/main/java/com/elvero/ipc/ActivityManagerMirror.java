/*
 * Mirror interface bound to android.app.ActivityManager through annotations: a getService call
 * with a check member, and getter, setter and check members for the IActivityManagerSingleton
 * field.
 */
package com.elvero.ipc;

import android.os.IInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@HiddenClass("android.app.ActivityManager")
public interface ActivityManagerMirror {
    @CheckAsInterfaceMarker
    Method _check_getService();

    IInterface getService();

    @FieldGetter
    Object IActivityManagerSingleton();

    @FieldSetter
    void _set_IActivityManagerSingleton(Object value);

    @FieldCheck
    Field _check_IActivityManagerSingleton();
}
