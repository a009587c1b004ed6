/*
 * Mirror of ApplicationInfo's data-directory fields; each member reads the field of its own name
 * from the bound instance.
 */
package com.elvero.ipc;

@ReflectClass("android.content.pm.ApplicationInfo")
public interface ApplicationInfoMirror {
    @ArrayGetter
    String credentialEncryptedDataDir();

    @ArrayGetter
    String credentialProtectedDataDir();

    @ArrayGetter
    String deviceEncryptedDataDir();

    @ArrayGetter
    String deviceProtectedDataDir();
}
