package com.elvero.ipc;

@ReflectClass("android.content.pm.ApplicationInfo")
public interface ApplicationInfoMirror2 {
    @ArrayGetter
    String credentialEncryptedDataDir();

    @ArrayGetter
    String credentialProtectedDataDir();

    @ArrayGetter
    String deviceEncryptedDataDir();

    @ArrayGetter
    String deviceProtectedDataDir();
}
