/*
 * Mirror of the activity thread's hidden provider client record, with getter, setter and check
 * accessors for its mName and mProvider fields; the check accessors return the reflected Field.
 */
package com.elvero.ipc;

import android.os.IInterface;

import java.lang.reflect.Field;

@HiddenClass("android.app.ActivityThread$ProviderClientRecord")
public interface ProviderClientRecordMirror {
    @FieldGetter
    String mName();

    @FieldSetter
    void _set_mName(Object value);

    @FieldCheck
    Field _check_mName();

    @FieldGetter
    IInterface mProvider();

    @FieldSetter
    void _set_mProvider(Object value);

    @FieldCheck
    Field _check_mProvider();
}
