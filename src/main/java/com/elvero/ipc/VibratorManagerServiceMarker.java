/*
 * Declares a memberless interface whose only content is its remote interface annotation.
 */
package com.elvero.ipc;

/**
 * The annotation's string names the Android system vibrator manager service interface.
 */
@RemoteInterface("android.os.IVibratorManagerService")
public interface VibratorManagerServiceMarker {}
