/*
 * Empty interface whose annotation names the class android.app.backup.IBackupManager.
 */
package com.elvero.ipc;

@BindClass("android.app.backup.IBackupManager")
public interface BackupManagerInterface {
}
