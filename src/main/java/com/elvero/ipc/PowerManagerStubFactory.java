/*
 * Declares a wrapper for the power manager Stub's asInterface, plus a Method-returning counterpart
 * marked ReflectiveCheck.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;

@FrameworkInterface("android.os.IPowerManager$Stub")
public interface PowerManagerStubFactory {
    @ReflectiveCheck
    Method _check_asInterface(IBinder binder);

    IInterface asInterface(IBinder binder);
}
