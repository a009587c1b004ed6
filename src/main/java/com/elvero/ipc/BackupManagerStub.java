/*
 * Mirror of the hidden backup manager stub: asInterface wraps an IBinder, and the check accessor
 * returns a Method.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;

@HiddenClass("android.app.backup.IBackupManager$Stub")
public interface BackupManagerStub {
    @CheckAsInterfaceMarker
    Method _check_asInterface(IBinder binder);

    IInterface asInterface(IBinder binder);
}
