/*
 * Carries account-manager calls across a Binder connection, both as the calling side and as the
 * serving side. A caller gets an IAccountManager from AccountManagerStub.asInterface. When the
 * binder is in the same process, the caller talks to the stub directly. Otherwise it gets an
 * AccountManagerProxy, which packs each argument into a Parcel in a fixed order and sends it with
 * a transaction code. On the receiving side, AccountManagerStub.onTransact unpacks the arguments
 * in the same order, calls the abstract method a subclass provides, and writes the reply, which
 * the proxy then decodes. ParcelUtils supplies the presence-flag encoding used for nullable
 * Account and Bundle arguments on both sides, and NullAccountManager is an implementation that
 * does nothing.
 */
package com.elvero.ipc;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Binder interface for account manager calls, with a stub, a proxy and a no-op implementation.
 */
public interface IAccountManager extends IInterface {

    /**
     * Interface-level constant, computed once when the interface is first initialized by calling
     * StringDecoder.decode. The token actually sent and checked on the wire is the stub's own
     * DESCRIPTOR field, not this one.
     */
    String NAME = StringDecoder.decode("", "");

    /**
     * Most methods end with a userId, and the proxy writes that userId as the final int of every
     * such transaction. copyAccountToUser instead carries two user ints, and updateAppPermission
     * carries a uid and no userId.
     */
    String peekAuthToken( final Account account, final String authTokenType, final int userId ) throws RemoteException;
    /**
     * Methods that take an IAccountManagerResponse return void. For these the reply parcel holds
     * only the no-exception header, and the response object travels to the implementation as a
     * binder.
     */
    void getAccountByTypeAndFeatures( final IAccountManagerResponse response, final String accountType, final String[] features, final int userId ) throws RemoteException;
    void setPassword( final Account account, final String password, final int userId ) throws RemoteException;
    String getPassword( final Account account, final int userId ) throws RemoteException;
    /**
     * The raw Map is sent with Parcel.writeMap and rebuilt with readHashMap, so its keys and
     * values must be types a Parcel can write. A map that arrives is always a HashMap, whatever
     * type was sent.
     */
    Map getPackagesAndVisibilityForAccount( final Account account, final int userId ) throws RemoteException;
    AuthenticatorDescription[] getAuthenticatorTypes( final int userId ) throws RemoteException;
    Account[] getAccountsByTypeForPackage( final String accountType, final String packageName, final int userId ) throws RemoteException;
    Account[] getAccountsAsUser( final String accountType, final int userId ) throws RemoteException;
    void getAccountsByFeatures( final IAccountManagerResponse response, final String accountType, final String[] features, final int userId ) throws RemoteException;
    boolean accountAuthenticated( final Account account, final int userId ) throws RemoteException;
    void clearPassword( final Account account, final int userId ) throws RemoteException;
    String getUserData( final Account account, final String key, final int userId ) throws RemoteException;
    Account[] getAccountsForPackage( final String packageName,final int uid, final int userId ) throws RemoteException;
    boolean addAccountExplicitly( final Account account, final String password, final Bundle extras, final int userId ) throws RemoteException;
    void setUserData( final Account account, final String key, final String value, final int userId ) throws RemoteException;
    void invalidateAuthToken( final String accountType, final String authToken, final int userId ) throws RemoteException;
    void removeAccountAsUser( final IAccountManagerResponse response, final Account account, final boolean expectActivityLaunch, final int userId ) throws RemoteException;
    void addAccountAsUser( final IAccountManagerResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final boolean expectActivityLaunch, final Bundle options, final int userId ) throws RemoteException;
    void copyAccountToUser( final IAccountManagerResponse response, final Account account, final int userFrom, final int userTo ) throws RemoteException;
    int getAccountVisibility( final Account account, final String packageName, final int userId ) throws RemoteException;
    void setAuthToken( final Account account, final String authTokenType, final String authToken, final int userId) throws RemoteException;
    void unregisterAccountListener( final String[] accountTypes, final String opPackageName, final int userId ) throws RemoteException;
    void updateAppPermission( final Account account, final String authTokenType, final int uid, final boolean value ) throws RemoteException;
    void getAuthToken( final IAccountManagerResponse response, final Account account, final String authTokenType, final boolean notifyOnAuthFailure, final boolean expectActivityLaunch, final Bundle options, final int userId ) throws RemoteException;
    void addAccount( final IAccountManagerResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final boolean expectActivityLaunch, final Bundle options, final int userId) throws RemoteException;
    void updateCredentials( final IAccountManagerResponse response, final Account account, final String authTokenType, final boolean expectActivityLaunch, final Bundle options, final int userId  ) throws RemoteException;
    void editProperties( final IAccountManagerResponse response, final String accountType, final boolean expectActivityLaunch, final int userId ) throws RemoteException;
    void confirmCredentialsAsUser( final IAccountManagerResponse response, final Account account, final Bundle options, final boolean expectActivityLaunch, final int userId ) throws RemoteException;
    boolean removeAccountExplicitly( final Account account, final int userId ) throws RemoteException;
    void getAuthTokenLabel( final IAccountManagerResponse response, final String accountType, final String authTokenType, final int userId ) throws RemoteException;
    /**
     * The visibility map is sent after the extras Bundle and before the userId, using the same
     * raw-map encoding as the other map-carrying methods.
     */
    boolean addAccountExplicitlyWithVisibility( final Account account, final String password, final Bundle extras, final Map visibility, final int userId ) throws RemoteException;
    boolean setAccountVisibility( final Account account, final String packageName, final int visibility,final int userId ) throws RemoteException;
    Map getAccountsAndVisibilityForPackage( final String packageName, final String accountType, final int userId ) throws RemoteException;
    void registerAccountListener( final String[] accountTypes, final String opPackageName, final int userId ) throws RemoteException;

    /**
     * Implementation in which every method has an empty body or returns a fixed null, false or 0.
     * No call reaches any remote side or keeps any state, so it can stand in wherever an
     * IAccountManager is required without a live connection.
     */
    class NullAccountManager
            implements IAccountManager {

        /**
         * Returning null means that if this object is passed through Parcel.writeStrongInterface,
         * it is written as a null binder. The receiving side then sees null rather than an object
         * it can call.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String peekAuthToken( Account account, String authTokenType, int userId ) throws RemoteException {
            // A null token here is indistinguishable from a real lookup that found no cached
            // token, so callers must handle null either way.
            return null;
        }

        @Override
        public void getAccountByTypeAndFeatures( IAccountManagerResponse response, String accountType, String[] features, int userId ) throws RemoteException {
        }

        @Override
        public void setPassword(Account account, String password, int userId) throws RemoteException {
        }

        @Override
        public String getPassword(Account account, int userId) throws RemoteException {
            // Returns null for every account and user, whatever is passed in.
            return null;
        }

        @Override
        public Map getPackagesAndVisibilityForAccount(Account account,int userId) throws RemoteException {
            // The result is null, not an empty map, so callers iterating over it must check for
            // null first.
            return null;
        }

        @Override
        public AuthenticatorDescription[] getAuthenticatorTypes(int userId) throws RemoteException {
            // Returns null rather than an empty array. Code that reads .length on the result
            // without a null check will fail with this implementation.
            return null;
        }

        @Override
        public Account[] getAccountsByTypeForPackage(String accountType, String packageName, int userId) throws RemoteException {
            // Returns null, not an empty Account array, for every argument combination.
            return null;
        }

        @Override
        public Account[] getAccountsAsUser(String accountType, int userId) throws RemoteException {
            // Same null-array result as the other account-listing methods of this class.
            return null;
        }

        @Override
        public void getAccountsByFeatures(IAccountManagerResponse response,String accountType,String[] features,int userId) throws RemoteException {
        }

        @Override
        public boolean accountAuthenticated(Account account,int userId) throws RemoteException {
            // Always false, so any caller that branches on authentication treats every account as
            // not authenticated.
            return false;
        }

        @Override
        public void clearPassword(Account account,int userId) throws RemoteException {
        }

        @Override
        public String getUserData(Account account,String key,int userId) throws RemoteException {
            return null;
        }

        @Override
        public Account[] getAccountsForPackage(String packageName,int uid,int userId) throws RemoteException {
            // Returns null for any package name, uid and user, including a null package name.
            return null;
        }

        @Override
        public boolean addAccountExplicitly(Account account,String password,Bundle extras,int userId) throws RemoteException {
            // Always reports that nothing was added. No account is stored, and the password and
            // extras are ignored.
            return false;
        }

        @Override
        public void setUserData(Account account,String key,String value, int userId) throws RemoteException {
        }

        @Override
        public void invalidateAuthToken(String accountType,String authToken,int userId) throws RemoteException {
        }

        @Override
        public void removeAccountAsUser(IAccountManagerResponse response,Account account,boolean expectActivityLaunch,int userId) throws RemoteException {
        }

        @Override
        public void addAccountAsUser(IAccountManagerResponse response,String accountType,String authTokenType,String[] requiredFeatures,boolean expectActivityLaunch,Bundle options,int userId) throws RemoteException {
        }

        @Override
        public void copyAccountToUser(IAccountManagerResponse response,Account account,int userFrom,int userTo) throws RemoteException {
        }

        @Override
        public int getAccountVisibility(Account account,String packageName,int userId) throws RemoteException {
            // Returns 0 for every account and package. Callers that compare the value against
            // visibility constants receive that same 0 each time.
            return 0;
        }

        @Override
        public void setAuthToken(Account account,String authTokenType,String authToken,int userId) throws RemoteException {
        }

        @Override
        public void unregisterAccountListener(String[] accountTypes,String opPackageName,int userId) throws RemoteException {
        }

        @Override
        public void updateAppPermission(Account account,String authTokenType,int uid,boolean value) throws RemoteException {
        }

        @Override
        public void getAuthToken(IAccountManagerResponse response,Account account,String authTokenType,boolean x,boolean expectActivityLaunch,Bundle options,int userId) throws RemoteException {
        }

        @Override
        public void addAccount(IAccountManagerResponse response,String accountType,String authTokenType,String[] requiredFeatures,boolean expectActivityLaunch,Bundle options,int userId) throws RemoteException {
        }

        @Override
        public void updateCredentials(IAccountManagerResponse response,Account account,String authTokenType,boolean expectActivityLaunch,Bundle options,int userId) throws RemoteException {
        }

        @Override
        public void editProperties(IAccountManagerResponse response,String accountType,boolean expectActivityLaunch,int userId) throws RemoteException {
        }

        @Override
        public void confirmCredentialsAsUser(IAccountManagerResponse response,Account account,Bundle options,boolean expectActivityLaunch,int userId) throws RemoteException {
        }

        @Override
        public boolean removeAccountExplicitly(Account account,int userId) throws RemoteException {
            // Always false, so callers conclude that the account was not removed.
            return false;
        }

        @Override
        public void getAuthTokenLabel(IAccountManagerResponse response,String accountType,String authTokenType,int userId) throws RemoteException {
        }

        @Override
        public boolean addAccountExplicitlyWithVisibility(Account account, String password, Bundle extras, Map visibility,int userId) throws RemoteException {
            // Always false. The visibility map is not read at all, so a null map causes no error
            // here.
            return false;
        }

        @Override
        public boolean setAccountVisibility(Account account,String packageName,int visibility,int userId) throws RemoteException {
            // Always false, whatever visibility value is requested.
            return false;
        }

        @Override
        public Map getAccountsAndVisibilityForPackage(String packageName,String accountType,int userId) throws RemoteException {
            // Returns null, matching getPackagesAndVisibilityForAccount, so both map-returning
            // methods need null checks.
            return null;
        }

        @Override
        public void registerAccountListener(String[] accountTypes,String opPackageName,int userId) throws RemoteException {

        }
    }

     /**
      * Serving-side base class. A subclass implements the IAccountManager methods, and onTransact
      * turns each incoming Binder transaction into one of those calls. The same instance is
      * returned by asBinder and registered under DESCRIPTOR, so callers in the same process bypass
      * parcels entirely.
      */
     abstract class AccountManagerStub
            extends Binder
            implements IAccountManager {

        /**
         * Interface token written first by the proxy and compared by the stub's enforceInterface.
         * Both sides read this one field, so they agree as long as it is not changed on only one
         * side.
         */
        private static final String DESCRIPTOR = StringDecoder.decode("", "");
        /**
         * Transaction codes run from 1 to 34 with no gaps, starting at
         * IBinder.FIRST_CALL_TRANSACTION, which is 1. The proxy and the stub share these
         * constants. A peer using a different numbering would have its calls dispatched to the
         * wrong method, with arguments read in the wrong layout.
         */
        static final int TRANSACTION_getPassword = 1;
        static final int TRANSACTION_peekAuthToken = 2;
        static final int TRANSACTION_getAuthenticatorTypes = 3;
        static final int TRANSACTION_getAccountsForPackage = 4;
        static final int TRANSACTION_getAccountsByTypeForPackage = 5;
        static final int TRANSACTION_getAccountsAsUser = 6;
        static final int TRANSACTION_getAccountByTypeAndFeatures = 7;
        static final int TRANSACTION_getAccountsByFeatures = 8;
        static final int TRANSACTION_addAccountExplicitly = 9;
        static final int TRANSACTION_removeAccountAsUser = 10;
        static final int TRANSACTION_accountAuthenticated = 11;
        static final int TRANSACTION_copyAccountToUser = 12;
        static final int TRANSACTION_invalidateAuthToken = 13;
        static final int TRANSACTION_getUserData = 14;
        static final int TRANSACTION_setAuthToken = 15;
        static final int TRANSACTION_setPassword = 16;
        static final int TRANSACTION_clearPassword = 17;
        static final int TRANSACTION_setUserData = 18;
        static final int TRANSACTION_updateAppPermission = 19;
        static final int TRANSACTION_getAuthToken = 20;
        static final int TRANSACTION_addAccount = 21;
        static final int TRANSACTION_addAccountAsUser = 22;
        static final int TRANSACTION_updateCredentials = 23;
        static final int TRANSACTION_editProperties = 24;
        static final int TRANSACTION_confirmCredentialsAsUser = 25;
        static final int TRANSACTION_removeAccountExplicitly = 26;
        static final int TRANSACTION_getAuthTokenLabel = 27;
        static final int TRANSACTION_getPackagesAndVisibilityForAccount = 28;
        static final int TRANSACTION_addAccountExplicitlyWithVisibility = 29;
        static final int TRANSACTION_setAccountVisibility = 30;
        static final int TRANSACTION_getAccountVisibility = 31;
        static final int TRANSACTION_getAccountsAndVisibilityForPackage = 32;
        static final int TRANSACTION_unregisterAccountListener = 33;
        static final int TRANSACTION_registerAccountListener = 34;

        /**
         * attachInterface records this object and DESCRIPTOR on the Binder. This is what lets
         * queryLocalInterface in asInterface find the local object and skip the proxy.
         */
        public AccountManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw IBinder into something callable. It returns null for null, returns the local
         * object when the binder lives in this process, and otherwise wraps the binder in a proxy.
         */
        public static IAccountManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns non-null only when the binder was registered with this
            // same descriptor in the current process, as the constructor does.
            IInterface ii = binder.queryLocalInterface(DESCRIPTOR);
            if (ii != null && (ii instanceof IAccountManager)) {
                return (IAccountManager) ii;
            }
            // A new proxy is created on every call for a remote binder. Nothing is cached, so two
            // calls with the same binder give two distinct but equivalent proxies.
            return new AccountManagerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming transaction to one of the abstract methods and writes the reply.
         * It returns true for every handled code, and defers unknown codes to Binder. Each case
         * must read its arguments in exactly the order the matching proxy method wrote them.
         * Exceptions from the implementation are not caught here.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Every call code from 1 up to LAST_CALL_TRANSACTION must begin with the matching
            // interface token. enforceInterface consumes that token and throws if the descriptor
            // differs, before any argument is read.
            if (code >= TRANSACTION_getPassword &&
                    code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // INTERFACE_TRANSACTION lies above LAST_CALL_TRANSACTION, so it skipped the token
            // check above. It is answered with the descriptor string alone.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // Within each case the order is fixed: read all arguments, call the implementation,
            // write the no-exception header, then write any result. Reordering a read shifts every
            // later value out of alignment.
            switch (code) {

                // Reads the nullable Account followed by the userId, which mirrors the proxy's
                // getPassword. The returned string, which may be null, follows the reply header.
                case TRANSACTION_getPassword: {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    String s0 = getPassword(a0,i0);
                    // writeNoException must come before the result. The proxy's readException
                    // consumes exactly this header before it reads the string.
                    reply.writeNoException();
                    reply.writeString(s0);
                    break;
                }
                case TRANSACTION_peekAuthToken: {
                    // Reads Account, token type, then userId. This is the same order peekAuthToken
                    // in the proxy writes them.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    String s1 = peekAuthToken(a0,s0,i0);
                    reply.writeNoException();
                    reply.writeString(s1);
                    break;
                }
                case TRANSACTION_getAuthenticatorTypes: {
                    // The only argument is the userId. No Account or string precedes it.
                    int i0 = data.readInt();
                    AuthenticatorDescription[] asds = getAuthenticatorTypes(i0);
                    reply.writeNoException();
                    // writeTypedArray writes a length and then each element. A null array is
                    // written so that the proxy's createTypedArray rebuilds it as null rather than
                    // as an empty array.
                    reply.writeTypedArray(asds,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getAccountsForPackage: {
                    // Reads the package name, then two ints: the uid first and the userId second.
                    // Swapping them here or in the proxy would silently exchange the two values.
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    int i1 = data.readInt();
                    Account[] as0 = getAccountsForPackage(s0,i0,i1);
                    reply.writeNoException();
                    reply.writeTypedArray(as0,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getAccountsByTypeForPackage: {
                    // Reads the account type first and the package name second, which is the
                    // reverse of the order in getAccountsForPackage.
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    Account[] as0 = getAccountsByTypeForPackage(s0,s1,i0);
                    reply.writeNoException();
                    reply.writeTypedArray(as0,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getAccountsAsUser: {
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    Account[] as0 = getAccountsAsUser(s0,i0);
                    reply.writeNoException();
                    reply.writeTypedArray(as0,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getAccountByTypeAndFeatures: {
                    // The response arrives as a binder and is wrapped for calling back. A null
                    // binder gives a null response object, which is then passed to the
                    // implementation.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    // createStringArray returns null when the sender wrote a null array, so the
                    // features argument can reach the implementation as null.
                    String[] ss0 = data.createStringArray();
                    int i0 = data.readInt();
                    getAccountByTypeAndFeatures(re0,s0,ss0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getAccountsByFeatures: {
                    // Same layout as getAccountByTypeAndFeatures: response binder, account type,
                    // feature array, userId. Only the transaction code tells the two apart.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    String[] ss0 = data.createStringArray();
                    int i0 = data.readInt();
                    getAccountsByFeatures(re0,s0,ss0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addAccountExplicitly: {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    // The Bundle uses the same presence-flag encoding as Account. A caller's null
                    // extras therefore arrive as null rather than as an empty Bundle.
                    Bundle b0 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    boolean b = addAccountExplicitly(a0,s0,b0,i0);
                    reply.writeNoException();
                    // The boolean result is encoded as 1 for true and 0 for false. The proxy
                    // decodes it with != 0.
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_removeAccountAsUser: {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    // Any non-zero int counts as true. This matches the proxy, which writes 1 for
                    // true.
                    boolean b = data.readInt()!=0;
                    int i0 = data.readInt();
                    removeAccountAsUser(re0,a0,b,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_accountAuthenticated: {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    boolean b = accountAuthenticated(a0,i0);
                    reply.writeNoException();
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_copyAccountToUser : {
                    // After the response and Account come two user ints, source then destination,
                    // in the order copyAccountToUser in the proxy writes them.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    int i1 = data.readInt();
                    copyAccountToUser(re0,a0,i0,i1);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_invalidateAuthToken : {
                    // Reads the account type, then the token. Both may be null, since writeString
                    // allows null.
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    invalidateAuthToken(s0,s1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getUserData : {
                    // Reads Account, then key, then userId. The looked-up value, possibly null, is
                    // written back as a single string.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    String s1 = getUserData(a0,s0,i0);
                    reply.writeNoException();
                    reply.writeString(s1);
                    break;
                }
                case TRANSACTION_setAuthToken : {
                    // Reads Account, token type, token value, then userId. The two strings are
                    // told apart only by their position.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    setAuthToken(a0,s0,s1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setPassword : {
                    // Reads Account, password, then userId. The password may arrive as null.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    setPassword(a0,s0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_clearPassword : {
                    // Reads only the Account and the userId. No result beyond the reply header
                    // follows.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    clearPassword(a0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setUserData : {
                    // Reads Account, key, value, then userId. This mirrors setUserData in the
                    // proxy.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    setUserData(a0,s0,s1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_updateAppPermission : {
                    // Reads Account, token type, a uid, then a boolean flag. Unlike most cases
                    // there is no userId, so the last int is the flag.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    boolean b = data.readInt()!=0;
                    updateAppPermission(a0,s0,i0,b);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getAuthToken : {
                    // The two booleans come in a fixed order: notifyOnAuthFailure first, then
                    // expectActivityLaunch. The options Bundle follows them, and the userId comes
                    // last.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    boolean b0 = data.readInt()!=0;
                    boolean b1 = data.readInt()!=0;
                    Bundle b2 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    getAuthToken(re0,a0,s0,b0,b1,b2,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addAccount : {
                    // Reads response, account type, token type, the required-feature array, the
                    // launch flag, options, then userId.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    String s1 = data.readString();
                    String[] ss0 = data.createStringArray();
                    boolean b0 = data.readInt()!=0;
                    Bundle b1 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    addAccount(re0,s0,s1,ss0,b0,b1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addAccountAsUser : {
                    // Identical layout to the addAccount case. Only the transaction code
                    // distinguishes the two.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    String s1 = data.readString();
                    String[] ss0 = data.createStringArray();
                    boolean b0 = data.readInt()!=0;
                    Bundle b1 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    addAccountAsUser(re0,s0,s1,ss0,b0,b1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_updateCredentials : {
                    // Reads response, Account, token type, the launch flag, options, then userId.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    boolean b0 = data.readInt()!=0;
                    Bundle b1 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    updateCredentials(re0,a0,s0,b0,b1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_editProperties : {
                    // Reads response, account type, the launch flag, then userId. There is no
                    // Account or Bundle in this layout.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    boolean b0 = data.readInt()!=0;
                    int i0 = data.readInt();
                    editProperties(re0,s0,b0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_confirmCredentialsAsUser : {
                    // Here the options Bundle comes before the launch flag, which is the reverse
                    // of updateCredentials. Each side must keep this order.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    Bundle b0 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    boolean b1 = data.readInt()!=0;
                    int i0 = data.readInt();
                    confirmCredentialsAsUser(re0,a0,b0,b1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeAccountExplicitly : {
                    // Reads Account, then userId. The boolean result is encoded as 1 or 0 after
                    // the header.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    boolean b = removeAccountExplicitly(a0,i0);
                    reply.writeNoException();
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_getAuthTokenLabel : {
                    // Reads response, account type, token type, then userId. The reply holds only
                    // the header.
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    getAuthTokenLabel(re0,s0,s1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getPackagesAndVisibilityForAccount : {
                    // Reads Account, then userId. The returned map is written with writeMap, and a
                    // null map round-trips as null.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    Map map = getPackagesAndVisibilityForAccount(a0,i0);
                    reply.writeNoException();
                    reply.writeMap(map);
                    break;
                }
                case TRANSACTION_addAccountExplicitlyWithVisibility : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    Bundle b0 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    // The visibility map is rebuilt with the class loader of the concrete stub
                    // subclass, because getClass() returns the runtime class. That loader must be
                    // able to load any parcelable types the map holds.
                    HashMap hm = data.readHashMap(getClass().getClassLoader());
                    int i0 = data.readInt();
                    boolean b = addAccountExplicitlyWithVisibility(a0,s0,b0,hm,i0);
                    reply.writeNoException();
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_setAccountVisibility : {
                    // Reads Account, package name, the visibility int, then the userId int. The
                    // two ints are told apart only by their order.
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    int i1 = data.readInt();
                    boolean b = setAccountVisibility(a0,s0,i0,i1);
                    reply.writeNoException();
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_getAccountVisibility : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    // The int returned by getAccountVisibility is written back unchanged as the
                    // reply's only value.
                    int uid = getAccountVisibility(a0,s0,i0);
                    reply.writeNoException();
                    reply.writeInt(uid);
                    break;
                }
                case TRANSACTION_getAccountsAndVisibilityForPackage : {
                    // Reads the package name first, then the account type. The two strings are
                    // told apart only by their position.
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    Map map = getAccountsAndVisibilityForPackage(s0,s1,i0);
                    reply.writeNoException();
                    reply.writeMap(map);
                    break;
                }
                case TRANSACTION_unregisterAccountListener : {
                    // For both listener calls the string array comes first, followed by the
                    // package name and then the userId.
                    String[] ss0 = data.createStringArray();
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    unregisterAccountListener(ss0,s0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerAccountListener : {
                    String[] ss0 = data.createStringArray();
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    registerAccountListener(ss0,s0,i0);
                    reply.writeNoException();
                    break;
                }
                default:
                    // Codes not matched above, including INTERFACE_TRANSACTION's siblings such as
                    // DUMP_TRANSACTION, are handled by Binder's default onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
            // Reached only after a case has written its full reply, and signals to Binder that the
            // code was handled.
            return true;
        }

        /**
         * Calling-side object for a binder in another process. Each method writes the token and
         * arguments in a fixed order and makes a blocking transact call, then decodes the reply in
         * the layout the stub's matching case writes.
         */
        private static class AccountManagerProxy implements IAccountManager {

            /**
             * The binder every call is sent to. It is set once in the constructor and is what
             * asBinder returns.
             */
            private IBinder remote;

            AccountManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public String peekAuthToken( Account account, String authTokenType,int userId) throws RemoteException {
                // Both parcels come from the platform pool. The finally block returns them to it
                // on every path, including when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Starts as null so that the method has a defined value to return once the reply
                // has been read.
                String str = null;
                try {
                    // The token must be written first, because onTransact calls enforceInterface
                    // before reading any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null account is written as a single 0 int, and a real one as 1 followed by
                    // its own fields. For example, null plus the type string and userId makes
                    // three values on the wire.
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeString(authTokenType);
                    data.writeInt(userId);
                    // Flags 0 make this a two-way call. The thread blocks until the remote
                    // onTransact has filled the reply.
                    remote.transact(TRANSACTION_peekAuthToken,data,reply,0);
                    // Rethrows any exception the remote side recorded in the reply. When the call
                    // succeeded, it consumes the no-exception header so that the next read gets
                    // the result.
                    reply.readException();
                    str = reply.readString();
                } finally {
                    // The reply is recycled only after its string has been copied into the local
                    // variable, so the returned value does not depend on the pooled parcel.
                    reply.recycle();
                    data.recycle();
                }
                return str;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this proxy onward sends the
                // original remote object rather than a new local one.
                return remote;
            }

            @Override
            public void getAccountByTypeAndFeatures(IAccountManagerResponse response, String accountType, String[] features, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface writes the response's binder, or a null binder when the
                    // response is null. The stub rebuilds it with
                    // IAccountManagerResponse.Stub.asInterface.
                    data.writeStrongInterface(response);
                    data.writeString(accountType);
                    // A null feature array is written so that createStringArray on the stub side
                    // returns null.
                    data.writeStringArray(features);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAccountByTypeAndFeatures,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPassword(Account account, String password, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes Account, password, then userId. There is no result to read after the
                    // reply header.
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeString(password);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_setPassword,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPassword(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String str = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeInt(userId);
                    // Sends the nullable Account and the userId, then reads one possibly-null
                    // string after the header.
                    remote.transact(TRANSACTION_getPassword,data,reply,0);
                    reply.readException();
                    str = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return str;
            }

            @Override
            public Map getPackagesAndVisibilityForAccount(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Map map = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getPackagesAndVisibilityForAccount,data,reply,0);
                    reply.readException();
                    // readHashMap uses the proxy class's own loader to rebuild parcelable values.
                    // The result is always a HashMap, or null if the remote wrote a null map.
                    map = reply.readHashMap( getClass().getClassLoader() );
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return map;
            }

            @Override
            public AuthenticatorDescription[] getAuthenticatorTypes(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Left without an initial value. This is legal because the only path that skips
                // the assignment is an exception, which is thrown past the return.
                AuthenticatorDescription[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAuthenticatorTypes,data,reply,0);
                    reply.readException();
                    // createTypedArray returns null when the stub wrote a null array, and
                    // otherwise builds each element with AuthenticatorDescription.CREATOR.
                    result = reply.createTypedArray(AuthenticatorDescription.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public Account[] getAccountsByTypeForPackage(String accountType, String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Account[] accs = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Account type before package name. This order is the reverse of
                    // getAccountsForPackage, and the stub reads it the same way.
                    data.writeString(accountType);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAccountsByTypeForPackage,data,reply,0);
                    reply.readException();
                    accs = reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return accs;
            }

            @Override
            public Account[] getAccountsAsUser(String accountType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Account[] accounts = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(accountType);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAccountsAsUser,data,reply,0);
                    reply.readException();
                    // Returns null when the stub wrote a null array, and otherwise an Account
                    // array rebuilt from the reply.
                    accounts = reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return accounts;
            }

            @Override
            public void getAccountsByFeatures( IAccountManagerResponse response, String accountType, String[] features, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as getAccountByTypeAndFeatures, sent under the
                    // getAccountsByFeatures code.
                    data.writeStrongInterface(response);
                    data.writeString(accountType);
                    data.writeStringArray(features);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAccountsByFeatures,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean accountAuthenticated(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean exists = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_accountAuthenticated,data,reply,0);
                    reply.readException();
                    // Decodes the stub's 1 or 0. The local stays false only if the code never gets
                    // this far, in which case an exception leaves the method anyway.
                    exists = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return exists;
            }

            @Override
            public void clearPassword(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes just the Account and the userId, and reads nothing but the reply
                    // header.
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_clearPassword,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getUserData(Account account, String key, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String userData = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    // The key string follows the Account and precedes the userId. The value read
                    // back may be null.
                    data.writeString(key);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getUserData,data,reply,0);
                    reply.readException();
                    userData = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return userData;
            }

            @Override
            public Account[] getAccountsForPackage(String packageName, int uid, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Account[] accounts = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // The uid is written before the userId. The stub reads the first int as uid,
                    // so the two must not be swapped.
                    data.writeInt(uid);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAccountsForPackage,data,reply,0);
                    reply.readException();
                    accounts = reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return accounts;
            }

            @Override
            public boolean addAccountExplicitly(Account account, String password, Bundle extras, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean added = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeString(password);
                    // The extras Bundle uses the same presence flag as the Account, so null extras
                    // cost one int on the wire.
                    ParcelUtils.writeNullableParcelable(data,extras,0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_addAccountExplicitly,data,reply,0);
                    reply.readException();
                    added = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return added;
            }

            @Override
            public void setUserData(Account account, String key, String value, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeString(key);
                    // Key before value, and both may be null. The stub assigns them by position
                    // only.
                    data.writeString(value);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_setUserData,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void invalidateAuthToken(String accountType, String authToken, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the account type, then the token, then userId. There is no Account in
                    // this layout.
                    data.writeString(accountType);
                    data.writeString(authToken);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_invalidateAuthToken,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeAccountAsUser(IAccountManagerResponse response, Account account, boolean expectActivityLaunch, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(response);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    // The boolean is sent as an int, with 1 for true and 0 for false, because
                    // Parcel has no plain boolean read the stub uses here.
                    data.writeInt((expectActivityLaunch)?1:0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_removeAccountAsUser,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addAccountAsUser(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(response);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    // The required-feature array sits between the token type and the launch flag,
                    // the same as in addAccount.
                    data.writeStringArray(requiredFeatures);
                    // Encoded as 1 or 0. The stub's != 0 check turns it back into the boolean.
                    data.writeInt((expectActivityLaunch) ? 1 : 0);
                    ParcelUtils.writeNullableParcelable(data,options,0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_addAccountAsUser,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void copyAccountToUser(IAccountManagerResponse response, Account account, int userFrom, int userTo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(response);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    // userFrom is written before userTo, matching the order in which the stub
                    // reads its two ints.
                    data.writeInt(userFrom);
                    data.writeInt(userTo);
                    remote.transact(TRANSACTION_copyAccountToUser,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAccountVisibility(Account account, String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int uid = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAccountVisibility,data,reply,0);
                    reply.readException();
                    // Reads the single int the stub wrote from getAccountVisibility. The local
                    // keeps its initial 0 only if an exception is already leaving the method.
                    uid = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return uid;
            }

            @Override
            public void setAuthToken(Account account, String authTokenType, String authToken, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    // The token type comes before the token itself. Both are plain strings, so
                    // only their position tells them apart on the stub side.
                    data.writeString(authTokenType);
                    data.writeString(authToken);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_setAuthToken,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterAccountListener(String[] accountTypes, String opPackageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The account-type array comes first, unlike the other calls, which begin with
                    // a response or an Account after the token.
                    data.writeStringArray(accountTypes);
                    data.writeString(opPackageName);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_unregisterAccountListener,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateAppPermission(Account account, String authTokenType, int uid, boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeString(authTokenType);
                    // The uid is followed by the flag as 1 or 0, and no userId comes after it.
                    // This is the only proxy call that ends with a boolean.
                    data.writeInt(uid);
                    data.writeInt((value)?1:0);
                    remote.transact(TRANSACTION_updateAppPermission, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(response);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeString(authTokenType);
                    // Two booleans in a row. notifyOnAuthFailure is written first and
                    // expectActivityLaunch second, and the stub relies on that order.
                    data.writeInt((notifyOnAuthFailure)?1:0);
                    data.writeInt((expectActivityLaunch)?1:0);
                    // Options follow the flags here. In confirmCredentialsAsUser the Bundle comes
                    // before the flag instead.
                    ParcelUtils.writeNullableParcelable(data,options,0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(response);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeStringArray(requiredFeatures);
                    data.writeInt((expectActivityLaunch)?1:0);
                    ParcelUtils.writeNullableParcelable(data,options,0);
                    data.writeInt(userId);
                    // The bytes are laid out exactly as in addAccountAsUser. Only this transaction
                    // code selects addAccount on the stub side.
                    remote.transact(TRANSACTION_addAccount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(response);
                    // Writes response, Account, token type, the launch flag, options, then userId.
                    ParcelUtils.writeNullableParcelable(data, account,0);
                    data.writeString(authTokenType);
                    data.writeInt((expectActivityLaunch)?1:0);
                    ParcelUtils.writeNullableParcelable(data,options,0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_updateCredentials, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(response);
                    // Writes the account type, the launch flag, then userId after the response
                    // binder. There is no Account or Bundle.
                    data.writeString(accountType);
                    data.writeInt((expectActivityLaunch)?1:0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_editProperties, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void confirmCredentialsAsUser(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(response);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    // The options Bundle is written before the launch flag, matching the stub's
                    // confirmCredentialsAsUser case and no other method.
                    ParcelUtils.writeNullableParcelable(data,options,0);
                    data.writeInt((expectActivityLaunch)?1:0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_confirmCredentialsAsUser, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean removeAccountExplicitly(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean removed = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_removeAccountExplicitly, data, reply, 0);
                    reply.readException();
                    // Decodes the stub's 1 or 0 into whether the account was removed.
                    removed = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return removed;
            }

            @Override
            public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(response);
                    // Writes account type, token type, then userId. Any label is not in this
                    // reply, which holds only the header.
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAuthTokenLabel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addAccountExplicitlyWithVisibility(Account account, String password, Bundle extras, Map visibility, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean added = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeString(password);
                    ParcelUtils.writeNullableParcelable(data,extras,0);
                    // writeMap writes the visibility map, including a null map, between the extras
                    // Bundle and the userId. This is the same position the stub reads it from.
                    data.writeMap(visibility);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_addAccountExplicitlyWithVisibility, data, reply, 0);
                    reply.readException();
                    added = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return added;
            }

            @Override
            public boolean setAccountVisibility(Account account, String packageName, int visibility, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean hasAccess = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,account,0);
                    data.writeString(packageName);
                    // The visibility int precedes the userId. The stub reads the two ints in this
                    // order.
                    data.writeInt(visibility);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_setAccountVisibility, data, reply, 0);
                    reply.readException();
                    hasAccess = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return hasAccess;
            }

            @Override
            public Map getAccountsAndVisibilityForPackage(String packageName, String accountType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Declared without an initial value. The compiler accepts this because an
                // exception in the try block propagates instead of reaching the return.
                Map map;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(accountType);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_getAccountsAndVisibilityForPackage, data, reply, 0);
                    reply.readException();
                    // Rebuilt with the proxy class's loader, as in
                    // getPackagesAndVisibilityForAccount.
                    map = reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return map;
            }

            @Override
            public void registerAccountListener( String[] accountTypes, String opPackageName, int userId ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as unregisterAccountListener: type array, package name, userId.
                    // Only the transaction code differs.
                    data.writeStringArray(accountTypes);
                    data.writeString(opPackageName);
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_registerAccountListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                // Returns the same token that every proxy call writes first.
                return DESCRIPTOR;
            }
        }
    }

    /**
     * Presence-flag helpers shared by the proxy and the stub. They are private but reachable from
     * both, because all three types are nested in the same top-level interface.
     */
    public static class ParcelUtils {

        // Writes a presence flag followed by the parcelable, or only 0 for null
        private static <T extends Parcelable> void writeNullableParcelable(Parcel out, T value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                // parcelableFlags is passed straight to writeToParcel. Every call in the proxy
                // passes 0.
                value.writeToParcel(out,parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * Reads the int flag written by writeNullableParcelable, where any non-zero value means an
         * object follows. It then rebuilds the object with the given creator, such as
         * Account.CREATOR or Bundle.CREATOR. If it is paired with a value the peer did not write
         * this way, every later read is misaligned.
         */
        private static <T> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator) {
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

    }

}
