/*
 * Forwards each account-manager operation to the virtual account service and adds the user id of
 * the clone bound in this process as the last argument. Callers reach the single instance through
 * get(). Each method first fetches the connected service, throwing DeadObjectException when there
 * is none, then makes one remote call. Methods that take an IAccountManagerResponse return nothing
 * and leave the answer to that callback; the rest return the service's answer directly. The user
 * comes from AndroidEnv.getUserId, which is -1 until a guest is bound, so calls made before the
 * bind carry -1.
 */
package com.elvero.ipc;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Map;

/**
 * Guest-side client of the virtual account service ({@link IAccountManager}): every call adds the
 * current guest user. Each call goes through the transaction of the same name.
 */
public class AccountManagerAccess extends RemoteServiceClient<IAccountManager> {

    /**
     * One instance per process, so every caller shares the same client and its connection.
     */
    private static final AccountManagerAccess INSTANCE = new AccountManagerAccess();

    public static AccountManagerAccess get() {
        return INSTANCE;
    }

    @Override
    protected IAccountManager asInterface(IBinder binder) {
        // Wraps a binder for the service in the generated stub's typed view of IAccountManager.
        return IAccountManager.AccountManagerStub.asInterface(binder);
    }

    @Override
    protected String getServiceName() {
        return IAccountManager.NAME;
    }

    /** The connected service (connected on first use). */
    private IAccountManager service() throws RemoteException {
        final IAccountManager service = getService();
        // A missing service is reported as DeadObjectException, a RemoteException, so callers
        // handle it with the same catch as a failed transaction instead of a null check.
        if (service == null) {
            throw new DeadObjectException();
        }
        return service;
    }

    private static int user() {
        // Read on every call, so a guest bound after this client was created still gets its own
        // user.
        return AndroidEnv.getUserId();
    }

    public void unregisterAccountListener(String[] accountTypes, String opPackageName) throws RemoteException {
        service().unregisterAccountListener(accountTypes, opPackageName, user());
    }

    public void registerAccountListener(String[] accountTypes, String opPackageName) throws RemoteException {
        service().registerAccountListener(accountTypes, opPackageName, user());
    }

    @SuppressWarnings("unchecked")
    public Map<Account, Integer> getAccountsAndVisibilityForPackage(String packageName, String accountType) throws RemoteException {
        return service().getAccountsAndVisibilityForPackage(packageName, accountType, user());
    }

    public int getAccountVisibility(Account account, String packageName) throws RemoteException {
        return service().getAccountVisibility(account, packageName, user());
    }

    public boolean setAccountVisibility(Account account, String packageName, int visibility) throws RemoteException {
        return service().setAccountVisibility(account, packageName, visibility, user());
    }

    /**
     * visibility is a raw Map and is passed on as given; its entries are not checked here.
     */
    public boolean addAccountExplicitlyWithVisibility(Account account, String password, Bundle extras, Map visibility) throws RemoteException {
        return service().addAccountExplicitlyWithVisibility(account, password, extras, visibility, user());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Integer> getPackagesAndVisibilityForAccount(Account account) throws RemoteException {
        return service().getPackagesAndVisibilityForAccount(account, user());
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType) throws RemoteException {
        // Like every response-based call here, the label arrives through the response callback, so
        // the method returns nothing.
        service().getAuthTokenLabel(response, accountType, authTokenType, user());
    }

    public boolean accountAuthenticated(Account account) throws RemoteException {
        return service().accountAuthenticated(account, user());
    }

    public void confirmCredentialsAsUser(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) throws RemoteException {
        service().confirmCredentialsAsUser(response, account, options, expectActivityLaunch, user());
    }

    public void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) throws RemoteException {
        service().editProperties(response, accountType, expectActivityLaunch, user());
    }

    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options) throws RemoteException {
        service().updateCredentials(response, account, authTokenType, expectActivityLaunch, options, user());
    }

    public void addAccountAsUser(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) throws RemoteException {
        service().addAccountAsUser(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, options, user());
    }

    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) throws RemoteException {
        service().addAccount(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, options, user());
    }

    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) throws RemoteException {
        // The two booleans go in this order: notifyOnAuthFailure, then expectActivityLaunch.
        // Swapping them would still compile but would change the request.
        service().getAuthToken(response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options, user());
    }

    /** The transaction has no user slot. */
    public void updateAppPermission(Account account, String authTokenType, int uid, boolean value) throws RemoteException {
        service().updateAppPermission(account, authTokenType, uid, value);
    }

    public void setUserData(Account account, String key, String value) throws RemoteException {
        service().setUserData(account, key, value, user());
    }

    public void clearPassword(Account account) throws RemoteException {
        service().clearPassword(account, user());
    }

    public void setPassword(Account account, String password) throws RemoteException {
        service().setPassword(account, password, user());
    }

    public void setAuthToken(Account account, String authTokenType, String authToken) throws RemoteException {
        service().setAuthToken(account, authTokenType, authToken, user());
    }

    public String peekAuthToken(Account account, String authTokenType) throws RemoteException {
        return service().peekAuthToken(account, authTokenType, user());
    }

    public void invalidateAuthToken(String accountType, String authToken) throws RemoteException {
        service().invalidateAuthToken(accountType, authToken, user());
    }

    /** The transaction's two ints are the users to copy from and to: no user slot. */
    public void copyAccountToUser(IAccountManagerResponse response, Account account, int userFrom, int userTo) throws RemoteException {
        service().copyAccountToUser(response, account, userFrom, userTo);
    }

    public boolean removeAccountExplicitly(Account account) throws RemoteException {
        return service().removeAccountExplicitly(account, user());
    }

    public void removeAccountAsUser(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) throws RemoteException {
        service().removeAccountAsUser(response, account, expectActivityLaunch, user());
    }

    public boolean addAccountExplicitly(Account account, String password, Bundle extras) throws RemoteException {
        return service().addAccountExplicitly(account, password, extras, user());
    }

    public Account[] getAccountsAsUser(String accountType) throws RemoteException {
        // Sends no package filter; only the type and the current user go to the service.
        return service().getAccountsAsUser(accountType, user());
    }

    public void getAccountsByFeatures(IAccountManagerResponse response, String accountType, String[] features) throws RemoteException {
        service().getAccountsByFeatures(response, accountType, features, user());
    }

    public void getAccountByTypeAndFeatures(IAccountManagerResponse response, String accountType, String[] features) throws RemoteException {
        service().getAccountByTypeAndFeatures(response, accountType, features, user());
    }

    public Account[] getAccountsByTypeForPackage(String accountType, String packageName) throws RemoteException {
        return service().getAccountsByTypeForPackage(accountType, packageName, user());
    }

    public Account[] getAccountsForPackage(String packageName, int uid) throws RemoteException {
        // The caller's uid is sent alongside the current guest user, so the service receives both.
        return service().getAccountsForPackage(packageName, uid, user());
    }

    public AuthenticatorDescription[] getAuthenticatorTypes() throws RemoteException {
        return service().getAuthenticatorTypes(user());
    }

    public String getUserData(Account account, String key) throws RemoteException {
        return service().getUserData(account, key, user());
    }

    public String getPassword(Account account) throws RemoteException {
        return service().getPassword(account, user());
    }
}
