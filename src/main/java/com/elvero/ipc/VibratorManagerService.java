package com.elvero.ipc;

/**
 * Reflection proxy for {@code IVibratorManagerService}.
 */
@ReflectClass("android.os.IVibratorManagerService")
public interface VibratorManagerService {
}
