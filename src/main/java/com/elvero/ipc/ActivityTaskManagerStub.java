/*
 * Mirror of the hidden activity task manager stub: asInterface wraps an IBinder, and the check
 * accessor returns a Method.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;

@HiddenClass("android.app.IActivityTaskManager$Stub")
public interface ActivityTaskManagerStub {
    @CheckAsInterfaceMarker
    Method _check_asInterface(IBinder binder);

    IInterface asInterface(IBinder o);
}
