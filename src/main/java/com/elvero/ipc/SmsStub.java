/*
 * Mirror of the hidden SMS stub: asInterface wraps an IBinder, and the check accessor returns a
 * Method.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;

@HiddenClass("com.android.internal.telephony.ISms$Stub")
public interface SmsStub {
    @CheckAsInterfaceMarker
    Method _check_asInterface(IBinder binder);

    IInterface asInterface(IBinder binder);
}
