/*
 * Declares the asInterface method of android.accounts.IAccountManager$Stub, turning a binder into
 * an interface.
 */
package com.elvero.ipc;

import android.os.IBinder;
import android.os.IInterface;

@HiddenClass("android.accounts.IAccountManager$Stub")
public interface AccountManagerStub {
    IInterface asInterface(IBinder binder);
}
