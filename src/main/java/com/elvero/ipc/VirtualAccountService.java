/*
 * Serves account transactions for the virtual space from in-memory maps keyed first by user id and
 * then by Account, so passwords, user data, auth tokens, per-package visibility and listener
 * counts live only as long as this object. Synchronized methods read and change the maps under the
 * service's own monitor. Methods that answer through an IAccountManagerResponse gather their
 * result under that monitor and call the response after leaving it. Work that only an
 * authenticator could do is answered through noAuthenticator, and getAuthToken only hands out
 * tokens that setAuthToken stored earlier.
 */
package com.elvero.ipc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The virtual account service: keeps the clones' accounts per virtual user, apart from the
 * device's. Each transaction of {@link IAccountManager} is named after the
 * {@link AccountManagerAccess} call that uses it. No account authenticator can be had in the virtual space, so
 * the work that needs one answers its response with an error.
 */
public class VirtualAccountService extends IAccountManager.AccountManagerStub {

    /** One account's data in one user. */
    private static final class AccountRecord {
        /**
         * May be null: setPassword with null and clearPassword store null, and getPassword hands
         * it back as is.
         */
        String password;
        final Map<String, String> userData = new HashMap<>();
        /**
         * Auth token type to token; holds no null values, since setAuthToken removes on null, and
         * is emptied whenever the password is set.
         */
        final Map<String, String> authTokens = new HashMap<>();
        /**
         * Package name to visibility constant, in insertion order; a package with no entry counts
         * as visible in isVisible but reads as undefined in getAccountVisibility.
         */
        final Map<String, Integer> visibility = new LinkedHashMap<>();
        /** Auth token type -> uids granted it. */
        final Map<String, Set<Integer>> grants = new HashMap<>();
    }

    /** One user's accounts and listeners. */
    private static final class UserAccounts {
        /**
         * Insertion-ordered, so listings come back in the order accounts were added; Account
         * equality covers name and type, so one name under two types is two accounts.
         */
        final Map<Account, AccountRecord> accounts = new LinkedHashMap<>();
        /** Account type (null: every type) -> listening package -> registrations. */
        final Map<String, Map<String, Integer>> listeners = new HashMap<>();
    }

    /**
     * User id to that user's data; entries are made lazily by accounts and no method removes them.
     */
    private final Map<Integer, UserAccounts> users = new HashMap<>();

    /**
     * Any call with a new user id, even a pure read, adds an empty entry for that user.
     */
    private UserAccounts accounts(final int userId) {
        UserAccounts user = users.get(userId);
        if (user == null) {
            user = new UserAccounts();
            users.put(userId, user);
        }
        return user;
    }

    /**
     * Null when the user has no such account; every caller holds the monitor.
     */
    private AccountRecord find(final Account account, final int userId) {
        return accounts(userId).accounts.get(account);
    }

    /**
     * Only the two not-visible constants hide an account. For example,
     * VISIBILITY_USER_MANAGED_VISIBLE or a missing entry shows it, and VISIBILITY_NOT_VISIBLE
     * hides it.
     */
    private static boolean isVisible(final AccountRecord record, final String packageName) {
        final Integer visibility = record.visibility.get(packageName);
        return visibility == null
                || (visibility != AccountManager.VISIBILITY_NOT_VISIBLE
                && visibility != AccountManager.VISIBILITY_USER_MANAGED_NOT_VISIBLE);
    }

    /** The user's accounts of a type (null: every type), visible to a package (null: any). */
    private Account[] list(final int userId, final String accountType, final String packageName) {
        // Filters in insertion order, where a null type or package skips that filter; the result
        // is a new array, empty when nothing matches.
        final List<Account> result = new ArrayList<>();
        for (Map.Entry<Account, AccountRecord> entry : accounts(userId).accounts.entrySet()) {
            final Account account = entry.getKey();
            if ((accountType == null || accountType.equals(account.type))
                    && (packageName == null || isVisible(entry.getValue(), packageName))) {
                result.add(account);
            }
        }
        return result.toArray(new Account[0]);
    }

    /**
     * An account the user already has is refused, and its record is left untouched. Only
     * String-valued extras are kept, since Bundle.getString gives null for values of other types.
     */
    private boolean add(final Account account, final String password, final Bundle extras, final int userId) {
        final UserAccounts user = accounts(userId);
        if (user.accounts.containsKey(account)) {
            return false;
        }
        final AccountRecord record = new AccountRecord();
        record.password = password;
        if (extras != null) {
            for (String key : extras.keySet()) {
                final String value = extras.getString(key);
                if (value != null) {
                    record.userData.put(key, value);
                }
            }
        }
        user.accounts.put(account, record);
        return true;
    }

    /**
     * Name and type only, under the standard account result keys.
     */
    private static Bundle accountBundle(final Account account) {
        final Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return bundle;
    }

    private static void answerBoolean(final IAccountManagerResponse response, final boolean value)
            throws RemoteException {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, value);
        response.onResult(result);
    }

    /** The work needs the account type's authenticator, and none can be had here. */
    private static void noAuthenticator(final IAccountManagerResponse response, final String accountType)
            throws RemoteException {
        // Reports through onError with the remote-exception code; every caller returns right
        // after, so the same response never also gets onResult.
        response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION,
                "no authenticator for account type " + accountType);
    }

    // ---- the transactions ---------------------------------------------------------------------

    @Override
    public synchronized String getPassword(final Account account, final int userId) {
        // Null both for an unknown account and for one whose password is null.
        final AccountRecord record = find(account, userId);
        return record == null ? null : record.password;
    }

    @Override
    public synchronized String peekAuthToken(final Account account, final String authTokenType, final int userId) {
        // Returns only a token stored by setAuthToken; nothing is fetched.
        final AccountRecord record = find(account, userId);
        return record == null ? null : record.authTokens.get(authTokenType);
    }

    /** The virtual space has no authenticator. */
    @Override
    public AuthenticatorDescription[] getAuthenticatorTypes(final int userId) {
        return new AuthenticatorDescription[0];
    }

    /** The accounts visible to the package. */
    @Override
    public synchronized Account[] getAccountsForPackage(final String packageName, final int uid, final int userId) {
        // The uid argument is not consulted; visibility is judged by package name alone.
        return list(userId, null, packageName);
    }

    @Override
    public synchronized Account[] getAccountsByTypeForPackage(final String accountType, final String packageName,
            final int userId) {
        return list(userId, accountType, packageName);
    }

    @Override
    public synchronized Account[] getAccountsAsUser(final String accountType, final int userId) {
        // No package filter: every account of the type, or of every type when accountType is null.
        return list(userId, accountType, null);
    }

    /** One account of the type, or none. */
    @Override
    public void getAccountByTypeAndFeatures(final IAccountManagerResponse response, final String accountType,
            final String[] features, final int userId) throws RemoteException {
        // Any requested feature would need an authenticator to check, so only a feature-less query
        // is answered here.
        if (features != null && features.length > 0) {
            noAuthenticator(response, accountType);
            return;
        }
        // The list is built under the monitor and the response is called after it, so the lock is
        // not held during the remote callback.
        final Account[] found;
        synchronized (this) {
            found = list(userId, accountType, null);
        }
        // Zero accounts answer with an empty bundle, one with its name and type, and more than one
        // with an unsupported-operation error instead of a choice.
        if (found.length > 1) {
            response.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION,
                    "choosing among " + found.length + " accounts");
            return;
        }
        response.onResult(found.length == 1 ? accountBundle(found[0]) : new Bundle());
    }

    @Override
    public void getAccountsByFeatures(final IAccountManagerResponse response, final String accountType,
            final String[] features, final int userId) throws RemoteException {
        if (features != null && features.length > 0) {
            noAuthenticator(response, accountType);
            return;
        }
        final Bundle result = new Bundle();
        synchronized (this) {
            // KEY_ACCOUNTS carries every account of the type, possibly an empty array.
            result.putParcelableArray(AccountManager.KEY_ACCOUNTS, list(userId, accountType, null));
        }
        response.onResult(result);
    }

    /** The extras become the account's user data. */
    @Override
    public synchronized boolean addAccountExplicitly(final Account account, final String password,
            final Bundle extras, final int userId) {
        // False, with nothing changed, when the user already has this account.
        return add(account, password, extras, userId);
    }

    @Override
    public void removeAccountAsUser(final IAccountManagerResponse response, final Account account,
            final boolean expectActivityLaunch, final int userId) throws RemoteException {
        // Removal is immediate and expectActivityLaunch is not used; the boolean result says
        // whether the account existed.
        answerBoolean(response, removeAccountExplicitly(account, userId));
    }

    @Override
    public synchronized boolean accountAuthenticated(final Account account, final int userId) {
        // Only checks that the account exists for the user; no credentials are involved.
        return find(account, userId) != null;
    }

    /** The account with its password and user data. */
    @Override
    public void copyAccountToUser(final IAccountManagerResponse response, final Account account,
            final int userFrom, final int userTo) throws RemoteException {
        // Copies the password and user data only, leaving auth tokens, visibility and grants
        // behind. Fails when the source lacks the account or the target already has it: copying
        // from user 0 to user 10 when user 10 holds it answers false and leaves user 10's record
        // as it was.
        final boolean copied;
        synchronized (this) {
            final AccountRecord from = find(account, userFrom);
            copied = from != null && add(account, from.password, null, userTo);
            if (copied) {
                // add took null extras, so the user data is copied here straight from the source
                // map.
                find(account, userTo).userData.putAll(from.userData);
            }
        }
        answerBoolean(response, copied);
    }

    /** Drops the token from every account of the type. */
    @Override
    public synchronized void invalidateAuthToken(final String accountType, final String authToken, final int userId) {
        // Removes every stored token equal to authToken, under any token type, from each account
        // of the type in this user only; a null accountType or authToken matches nothing.
        for (Map.Entry<Account, AccountRecord> entry : accounts(userId).accounts.entrySet()) {
            if (entry.getKey().type.equals(accountType)) {
                entry.getValue().authTokens.values().removeIf(token -> token.equals(authToken));
            }
        }
    }

    @Override
    public synchronized String getUserData(final Account account, final String key, final int userId) {
        final AccountRecord record = find(account, userId);
        return record == null ? null : record.userData.get(key);
    }

    @Override
    public synchronized void setAuthToken(final Account account, final String authTokenType,
            final String authToken, final int userId) {
        // Unknown accounts are ignored; a null token removes that type's entry, which is why the
        // map never holds null values.
        final AccountRecord record = find(account, userId);
        if (record == null) {
            return;
        }
        if (authToken == null) {
            record.authTokens.remove(authTokenType);
        } else {
            record.authTokens.put(authTokenType, authToken);
        }
    }

    /** A new password drops the account's auth tokens. */
    @Override
    public synchronized void setPassword(final Account account, final String password, final int userId) {
        // Unknown accounts are ignored without any signal to the caller.
        final AccountRecord record = find(account, userId);
        if (record != null) {
            record.password = password;
            record.authTokens.clear();
        }
    }

    @Override
    public void clearPassword(final Account account, final int userId) {
        // Goes through setPassword, so clearing the password also drops every auth token.
        setPassword(account, null, userId);
    }

    @Override
    public synchronized void setUserData(final Account account, final String key, final String value,
            final int userId) {
        // A null value deletes the key, so getUserData then returns null just as for a key never
        // set.
        final AccountRecord record = find(account, userId);
        if (record == null) {
            return;
        }
        if (value == null) {
            record.userData.remove(key);
        } else {
            record.userData.put(key, value);
        }
    }

    /** No user slot, so the grant goes to the account in every user that has it. */
    @Override
    public synchronized void updateAppPermission(final Account account, final String authTokenType,
            final int uid, final boolean value) {
        // Users without the account are skipped; revoking leaves an empty set under the token type
        // rather than removing it.
        for (UserAccounts user : users.values()) {
            final AccountRecord record = user.accounts.get(account);
            if (record == null) {
                continue;
            }
            Set<Integer> uids = record.grants.get(authTokenType);
            if (uids == null) {
                uids = new HashSet<>();
                record.grants.put(authTokenType, uids);
            }
            if (value) {
                uids.add(uid);
            } else {
                uids.remove(uid);
            }
        }
    }

    /** The token the store holds; any other needs the authenticator. */
    @Override
    public void getAuthToken(final IAccountManagerResponse response, final Account account,
            final String authTokenType, final boolean notifyOnAuthFailure, final boolean expectActivityLaunch,
            final Bundle options, final int userId) throws RemoteException {
        // peekAuthToken takes the monitor itself, and the response is called after it is released;
        // options, notifyOnAuthFailure and expectActivityLaunch are not used.
        final String authToken = peekAuthToken(account, authTokenType, userId);
        if (authToken == null) {
            noAuthenticator(response, account.type);
            return;
        }
        final Bundle result = accountBundle(account);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        response.onResult(result);
    }

    @Override
    public void addAccount(final IAccountManagerResponse response, final String accountType,
            final String authTokenType, final String[] requiredFeatures, final boolean expectActivityLaunch,
            final Bundle options, final int userId) throws RemoteException {
        // The explicit add methods and copyAccountToUser are the only ways an account enters the
        // store.
        noAuthenticator(response, accountType);
    }

    @Override
    public void addAccountAsUser(final IAccountManagerResponse response, final String accountType,
            final String authTokenType, final String[] requiredFeatures, final boolean expectActivityLaunch,
            final Bundle options, final int userId) throws RemoteException {
        noAuthenticator(response, accountType);
    }

    @Override
    public void updateCredentials(final IAccountManagerResponse response, final Account account,
            final String authTokenType, final boolean expectActivityLaunch, final Bundle options, final int userId)
            throws RemoteException {
        noAuthenticator(response, account.type);
    }

    @Override
    public void editProperties(final IAccountManagerResponse response, final String accountType,
            final boolean expectActivityLaunch, final int userId) throws RemoteException {
        noAuthenticator(response, accountType);
    }

    @Override
    public void confirmCredentialsAsUser(final IAccountManagerResponse response, final Account account,
            final Bundle options, final boolean expectActivityLaunch, final int userId) throws RemoteException {
        noAuthenticator(response, account.type);
    }

    /** Drops the account with its password, data, tokens and visibility. */
    @Override
    public synchronized boolean removeAccountExplicitly(final Account account, final int userId) {
        // True only if the account was there; the whole record goes, so a later add of the same
        // account starts empty.
        return accounts(userId).accounts.remove(account) != null;
    }

    @Override
    public void getAuthTokenLabel(final IAccountManagerResponse response, final String accountType,
            final String authTokenType, final int userId) throws RemoteException {
        noAuthenticator(response, accountType);
    }

    @Override
    public synchronized Map getPackagesAndVisibilityForAccount(final Account account, final int userId) {
        final AccountRecord record = find(account, userId);
        // Returns a copy, so changes by the caller do not reach the stored map; an unknown account
        // gives an empty map.
        return record == null ? new HashMap<String, Integer>() : new HashMap<>(record.visibility);
    }

    @Override
    public synchronized boolean addAccountExplicitlyWithVisibility(final Account account, final String password,
            final Bundle extras, final Map visibility, final int userId) {
        // Visibility is applied only to a newly added account, so an existing account's entries
        // are left as they were. Map entries must be String to Integer, or the casts throw
        // ClassCastException.
        if (!add(account, password, extras, userId)) {
            return false;
        }
        if (visibility != null) {
            for (Object entry : visibility.entrySet()) {
                final Map.Entry<?, ?> packageVisibility = (Map.Entry<?, ?>) entry;
                find(account, userId).visibility.put((String) packageVisibility.getKey(),
                        (Integer) packageVisibility.getValue());
            }
        }
        return true;
    }

    /** False when the user has no such account. */
    @Override
    public synchronized boolean setAccountVisibility(final Account account, final String packageName,
            final int visibility, final int userId) {
        final AccountRecord record = find(account, userId);
        if (record == null) {
            return false;
        }
        // Any int is stored as given, including VISIBILITY_UNDEFINED, which isVisible then treats
        // as visible.
        record.visibility.put(packageName, visibility);
        return true;
    }

    /** The visibility set for the package, else undefined. */
    @Override
    public synchronized int getAccountVisibility(final Account account, final String packageName, final int userId) {
        // Unknown accounts read as not visible, while a known account with no entry for the
        // package reads as undefined.
        final AccountRecord record = find(account, userId);
        if (record == null) {
            return AccountManager.VISIBILITY_NOT_VISIBLE;
        }
        final Integer visibility = record.visibility.get(packageName);
        return visibility == null ? AccountManager.VISIBILITY_UNDEFINED : visibility;
    }

    /** Every account of the type with its visibility for the package. */
    @Override
    public synchronized Map getAccountsAndVisibilityForPackage(final String packageName, final String accountType, final int userId) {
        final Map<Account, Integer> result = new HashMap<>();
        // No visibility filter here: hidden accounts appear too, mapped to their visibility. The
        // nested synchronized call re-enters the monitor this thread already holds.
        for (Account account : list(userId, accountType, null)) {
            result.put(account, getAccountVisibility(account, packageName, userId));
        }
        return result;
    }

    @Override
    public synchronized void unregisterAccountListener(final String[] accountTypes, final String opPackageName,
            final int userId) {
        // A null types array stands for the every-type key, null, as in registerAccountListener.
        // Each call undoes one registration: a count of 2 becomes 1, and a count of 1 removes the
        // package and, if it was the last, the type's map. Unknown types or packages are skipped.
        final Map<String, Map<String, Integer>> listeners = accounts(userId).listeners;
        for (String accountType : accountTypes == null ? new String[] {null} : accountTypes) {
            final Map<String, Integer> packages = listeners.get(accountType);
            final Integer count = packages == null ? null : packages.get(opPackageName);
            if (count == null) {
                continue;
            }
            if (count > 1) {
                packages.put(opPackageName, count - 1);
            } else {
                packages.remove(opPackageName);
                if (packages.isEmpty()) {
                    listeners.remove(accountType);
                }
            }
        }
    }

    @Override
    public synchronized void registerAccountListener(final String[] accountTypes, final String opPackageName,
            final int userId) {
        // Registrations are counted per type and package, so registering twice needs two
        // unregisters; merge adds 1 to an existing count or stores 1.
        final Map<String, Map<String, Integer>> listeners = accounts(userId).listeners;
        for (String accountType : accountTypes == null ? new String[] {null} : accountTypes) {
            Map<String, Integer> packages = listeners.get(accountType);
            if (packages == null) {
                packages = new HashMap<>();
                listeners.put(accountType, packages);
            }
            packages.merge(opPackageName, 1, Integer::sum);
        }
    }
}
