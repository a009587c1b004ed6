package com.elvero.ipc;

@HiddenClass("android.accounts.IAccountManager$Stub")
public interface AccountManagerStub2 {
}
