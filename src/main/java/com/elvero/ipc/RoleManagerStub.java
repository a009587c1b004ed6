/*
 * Empty mirror type bound to the hidden role manager stub class.
 */
package com.elvero.ipc;

@HiddenClass("android.app.role.IRoleManager$Stub")
public interface RoleManagerStub {
}
