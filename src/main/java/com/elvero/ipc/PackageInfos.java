/*
 * Looks up a uid's package through the host's package manager, and builds the process name of a
 * guest slot from the host package.
 */
package com.elvero.ipc;

import android.content.pm.PackageManager;

/** Names of packages and of the guest slot processes. */
public final class PackageInfos {

    private PackageInfos() {
    }

    /** The package the host's package manager knows for this uid, or null. */
    public static String nameForUid(int uid) {
        PackageManager packageManager = AndroidEnv.getPackageManager();
        // Also null when AndroidEnv has no package manager yet.
        return packageManager == null ? null : packageManager.getNameForUid(uid);
    }

    /** The name of the stub process of a guest slot: the host package, the separator, the slot. */
    public static String processNameForSlot(int slot) {
        // The slot number is appended in decimal; for example, slot 3 ends the name in "3".
        return AndroidEnv.getHostPackageName() + StringDecoder.decode("", "") + slot;
    }
}
