/*
 * Empty mirror type bound to the hidden user manager stub class.
 */
package com.elvero.ipc;

@HiddenClass("android.os.IUserManager$Stub")
public interface UserManagerStub {
}
