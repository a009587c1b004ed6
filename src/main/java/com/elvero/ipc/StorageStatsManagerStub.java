/*
 * An empty interface whose annotation names the IStorageStatsManager Stub class.
 */
package com.elvero.ipc;

@FrameworkInterface("android.app.usage.IStorageStatsManager$Stub")
public interface StorageStatsManagerStub {
}
