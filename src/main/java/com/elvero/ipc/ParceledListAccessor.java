/*
 * Mirror of ParceledListSlice; get binds a slice object, and getList unwraps it into its plain
 * list.
 */
package com.elvero.ipc;

import java.util.List;

@HiddenClass("android.content.pm.ParceledListSlice")
public interface ParceledListAccessor {
    List getList();

    static ParceledListAccessor get(Object slice) {
        return ClassInstanceFactory.create(ParceledListAccessor.class, slice);
    }
}
