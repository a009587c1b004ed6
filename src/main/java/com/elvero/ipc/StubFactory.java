package com.elvero.ipc;

/** The account service's stub class ({@link AccountManagerStub2}). */
final class StubFactory {
    private StubFactory() {
    }

    static AccountManagerStub2 get() {
        return ClassInstanceFactory.create(AccountManagerStub2.class);
    }
}
