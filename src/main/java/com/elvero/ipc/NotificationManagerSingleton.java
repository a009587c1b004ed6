/*
 * Mirror of NotificationManager's static state: getService returns its service object, and
 * _set_sService replaces the cached field, the slot where a hook proxy can be put.
 */
package com.elvero.ipc;

import android.os.IInterface;

@HiddenClass("android.app.NotificationManager")
public interface NotificationManagerSingleton {
    IInterface getService();

    @FieldSetter
    void _set_sService(Object value);

    static NotificationManagerSingleton get() {
        return ClassInstanceFactory.create(NotificationManagerSingleton.class);
    }
}
