/*
 * Edits hooked service-call arguments in place before they go on. The first or last argument equal
 * to the current clone package name is swapped for the host's, at most one per call. findFirst
 * picks out an argument by its type.
 */
package com.elvero.ipc;

/**
 * Rewrites the arguments of hooked service calls: the clone's package name, which the system
 * does not know, becomes the host's.
 */
final class ArgumentRewriter {
    private ArgumentRewriter() {
    }

    /** Puts the host package in place of the first argument naming the clone's package. */
    static void replaceFirstPackage(Object[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (replacePackage(args, i)) {
                return;
            }
        }
    }

    /** Puts the host package in place of the last argument naming the clone's package. */
    static void replaceLastPackage(Object[] args) {
        // Starting at -1 for a null array skips the loop, so null returns with nothing changed.
        for (int i = args == null ? -1 : args.length - 1; i >= 0; i--) {
            if (replacePackage(args, i)) {
                return;
            }
        }
    }

    /** The first argument of the given type, or null. */
    static <T> T findFirst(Object[] args, Class<T> type) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (type.isInstance(args[i])) {
                return type.cast(args[i]);
            }
        }
        return null;
    }

    private static boolean replacePackage(Object[] args, int index) {
        String clonePackage = AndroidEnv.getAppPackageName();
        // A null clone package changes nothing. Calling equals on the clone name tolerates null or
        // non-String arguments, which simply don't match.
        if (clonePackage == null || !clonePackage.equals(args[index])) {
            return false;
        }
        args[index] = AndroidEnv.getHostPackageName();
        return true;
    }
}
