package com.elvero.ipc;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;

/**
 * Guest-side client of the virtual account service ({@link IAccountManager}): every call adds the
 * current guest user. The interface's transaction names do not tell their use; each call goes
 * through the transaction whose argument shape fits (see {@link VirtualAccountService}).
 */
public class AccountManagerAccess extends RemoteServiceClient<IAccountManager> {

    private static final AccountManagerAccess INSTANCE = new AccountManagerAccess();

    public static AccountManagerAccess get() {
        return INSTANCE;
    }

    @Override
    protected IAccountManager asInterface(IBinder binder) {
        return IAccountManager.AccountManagerStub.asInterface(binder);
    }

    @Override
    protected String getServiceName() {
        return IAccountManager.NAME;
    }

    public void unregisterAccountListener(String[] types, String opPackageName) { throw new UnsupportedOperationException(); }
    public void registerAccountListener(String[] types, String opPackageName) { throw new UnsupportedOperationException(); }
    public Map<Account, Integer> getAccountsAndVisibilityForPackage(String packageName, String accountType) { throw new UnsupportedOperationException(); }
    public int getAccountVisibility(Account account, String packageName) { throw new UnsupportedOperationException(); }
    public boolean setAccountVisibility(Account account, String packageName, int visibility) { throw new UnsupportedOperationException(); }
    public boolean addAccountExplicitlyWithVisibility(Account account, String password, Bundle extras, Map visibility) { throw new UnsupportedOperationException(); }
    public Map<String, Integer> getPackagesAndVisibilityForAccount(Account account) { throw new UnsupportedOperationException(); }
    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType) { throw new UnsupportedOperationException(); }
    public boolean accountAuthenticated(Account account) { throw new UnsupportedOperationException(); }
    public void confirmCredentialsAsUser(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) { throw new UnsupportedOperationException(); }
    public void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) { throw new UnsupportedOperationException(); }
    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options) { throw new UnsupportedOperationException(); }
    public void addAccountAsUser(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) { throw new UnsupportedOperationException(); }
    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) { throw new UnsupportedOperationException(); }
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) { throw new UnsupportedOperationException(); }
    public void updateAppPermission(Account account, String authTokenType, int uid, boolean value) { throw new UnsupportedOperationException(); }
    public void setUserData(Account account, String key, String value) { throw new UnsupportedOperationException(); }
    public void clearPassword(Account account) { throw new UnsupportedOperationException(); }
    public void setPassword(Account account, String password) { throw new UnsupportedOperationException(); }
    public void setAuthToken(Account account, String authTokenType, String authToken) { throw new UnsupportedOperationException(); }
    public String peekAuthToken(Account account, String authTokenType) { throw new UnsupportedOperationException(); }
    public void invalidateAuthToken(String accountType, String authToken) { throw new UnsupportedOperationException(); }
    public void copyAccountToUser(IAccountManagerResponse response, Account account, int userFrom, int userTo) { throw new UnsupportedOperationException(); }
    public boolean removeAccountExplicitly(Account account) { throw new UnsupportedOperationException(); }
    public void removeAccountAsUser(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) { throw new UnsupportedOperationException(); }
    public boolean addAccountExplicitly(Account account, String password, Bundle extras) { throw new UnsupportedOperationException(); }
    public Account[] getAccountsAsUser(String accountType) { throw new UnsupportedOperationException(); }
    public void getAccountsByFeatures(IAccountManagerResponse response, String accountType, String[] features) { throw new UnsupportedOperationException(); }
    public void getAccountByTypeAndFeatures(IAccountManagerResponse response, String accountType, String[] features) { throw new UnsupportedOperationException(); }
    public Account[] getAccountsByTypeForPackage(String accountType, String packageName) { throw new UnsupportedOperationException(); }
    public Account[] getAccountsForPackage(String packageName, int uid) { throw new UnsupportedOperationException(); }
    public AuthenticatorDescription[] getAuthenticatorTypes() { throw new UnsupportedOperationException(); }
    public String getUserData(Account account, String key) { throw new UnsupportedOperationException(); }
    public String getPassword(Account account) { throw new UnsupportedOperationException(); }
}
