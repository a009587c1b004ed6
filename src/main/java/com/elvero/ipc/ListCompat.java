/*
 * Wraps plain lists in the framework's ParceledListSlice, the form that list-returning service
 * methods give back.
 */
package com.elvero.ipc;

import android.content.pm.ParceledListSlice;

import java.util.List;

/** Lists as the list-returning service methods answer them. */
final class ListCompat {
    private ListCompat() {
    }

    /** The list as the framework's parcelable list slice. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object wrap(List list) {
        return new ParceledListSlice(list);
    }
}
