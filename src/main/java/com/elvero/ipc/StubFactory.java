/*
 * get() returns whatever ClassInstanceFactory.create yields for the AccountManagerStub mirror.
 */
package com.elvero.ipc;

/** The account service's stub class ({@link AccountManagerStub}). */
final class StubFactory {
    private StubFactory() {
    }

    static AccountManagerStub get() {
        return ClassInstanceFactory.create(AccountManagerStub.class);
    }
}
