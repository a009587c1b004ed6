/*
 * Mirrors android.os.ServiceManager through ClassInstanceFactory: binder lookup by name, plus its
 * sCache map through a field getter.
 */
package com.elvero.ipc;

import android.os.IBinder;

import java.util.Map;

@HiddenClass("android.os.ServiceManager")
public interface ServiceManagerHolder {
    IBinder getService(String name);

    @FieldGetter
    Map<String, IBinder> sCache();

    static ServiceManagerHolder get() {
        return ClassInstanceFactory.create(ServiceManagerHolder.class);
    }
}
