package com.elvero.ipc;

/**
 * Reflection proxy for {@code ApplicationInfo} members.
 */
@MirrorClass("android.content.pm.ApplicationInfo")
public interface ApplicationInfoAccess {
    @ArrayGetter
    String[] splitClassLoaderNames();

    @CallbackAnnotation
    void setHiddenApiEnforcementPolicy(int value);
}
