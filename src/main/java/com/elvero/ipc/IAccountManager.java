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

    String NAME = StringDecoder.decode("", "");

    String getAuthToken( final Account arg0, final String arg1, final int arg2 ) throws RemoteException;
    void hasFeatures( final IAccountManagerResponse arg0, final String arg1, final String[] arg2, final int arg3 ) throws RemoteException;
    void invalidateAuthToken( final Account arg0, final String arg1, final int arg2 ) throws RemoteException;
    String getPassword( final Account arg0, final int arg1 ) throws RemoteException;
    Map getAccountProperties( final Account arg0, final int arg1 ) throws RemoteException;
    AuthenticatorDescription[] getAuthenticatorTypes( final int arg0 ) throws RemoteException;
    Account[] getAccountsByFeatureType( final String arg0, final String arg1, final int arg2 ) throws RemoteException;
    Account[] getAccountsByType( final String arg0, final int arg1 ) throws RemoteException;
    void getAccountsByFeatures( final IAccountManagerResponse arg0, final String arg1, final String[] arg2, final int arg3 ) throws RemoteException;
    boolean accountExists( final Account arg0, final int arg1 ) throws RemoteException;
    void clearPassword( final Account arg0, final int arg1 ) throws RemoteException;
    String getUserData( final Account arg0, final String arg1, final int arg2 ) throws RemoteException;
    Account[] getAccountsForPackage( final String arg0,final int arg1, final int arg2 ) throws RemoteException;
    boolean addAccountExplicitly( final Account arg0, final String arg1, final Bundle arg2, final int arg3 ) throws RemoteException;
    void setUserData( final Account arg0, final String arg1, final String arg2, final int arg3 ) throws RemoteException;
    void setClientState( final String arg0, final String arg1, final int arg2 ) throws RemoteException;
    void confirmCredentials( final IAccountManagerResponse arg0, final Account arg1, final boolean arg2, final int arg3 ) throws RemoteException;
    void updateCredentials( final IAccountManagerResponse arg0, final String arg1, final String arg2, final String[] arg3, final boolean arg4, final Bundle arg5, final int arg6 ) throws RemoteException;
    void getAuthTokenForAccount( final IAccountManagerResponse arg0, final Account arg1, final int arg2, final int arg3 ) throws RemoteException;
    int getAccountUid( final Account arg0, final String arg1, final int arg2 ) throws RemoteException;
    void setPassword( final Account arg0, final String arg1, final String arg2, final int arg3) throws RemoteException;
    void removeSharedAccounts( final String[] arg0, final String arg1, final int arg2 ) throws RemoteException;
    void setAccountVisibility( final Account arg0, final String arg1, final int arg2, final boolean arg3 ) throws RemoteException;
    void addAccount( final IAccountManagerResponse arg0, final Account arg1, final String arg2, final boolean arg3, final boolean arg4, final Bundle arg5, final int arg6 ) throws RemoteException;
    void addAccountWithFeatures( final IAccountManagerResponse arg0, final String arg1, final String arg2, final String[] arg3, final boolean arg4, final Bundle arg5, final int arg6) throws RemoteException;
    void getAuthTokenWithOptions( final IAccountManagerResponse arg0, final Account arg1, final String arg2, final boolean arg3, final Bundle arg4, final int arg5  ) throws RemoteException;
    void getAccountsByPackage( final IAccountManagerResponse arg0, final String arg1, final boolean arg2, final int arg3 ) throws RemoteException;
    void getAccountAuthToken( final IAccountManagerResponse arg0, final Account arg1, final Bundle arg2, final boolean arg3, final int arg4 ) throws RemoteException;
    boolean removeAccount( final Account arg0, final int arg1 ) throws RemoteException;
    void getAccountByTypeAndName( final IAccountManagerResponse arg0, final String arg1, final String arg2, final int arg3 ) throws RemoteException;
    boolean addAccountWithExtras( final Account arg0, final String arg1, final Bundle arg2, final Map arg3, final int arg4 ) throws RemoteException;
    boolean hasAccountAccess( final Account arg0, final String arg1, final int arg2,final int arg3 ) throws RemoteException;
    Map getAccountInfo( final String arg0, final String arg1, final int arg2 ) throws RemoteException;
    void registerAccounts( final String[] arg0, final String arg1, final int arg2 ) throws RemoteException;

    class NullAccountManager
            implements IAccountManager {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getAuthToken( Account arg0, String arg1, int arg2 ) throws RemoteException {
            return null;
        }

        @Override
        public void hasFeatures( IAccountManagerResponse arg0, String arg1, String[] arg2, int arg3 ) throws RemoteException {
        }

        @Override
        public void invalidateAuthToken(Account arg0, String arg1, int arg2) throws RemoteException {
        }

        @Override
        public String getPassword(Account arg0, int arg1) throws RemoteException {
            return null;
        }

        @Override
        public Map getAccountProperties(Account arg0,int arg1) throws RemoteException {
            return null;
        }

        @Override
        public AuthenticatorDescription[] getAuthenticatorTypes(int arg0) throws RemoteException {
            return null;
        }

        @Override
        public Account[] getAccountsByFeatureType(String arg0, String arg1, int arg2) throws RemoteException {
            return null;
        }

        @Override
        public Account[] getAccountsByType(String arg0, int arg1) throws RemoteException {
            return null;
        }

        @Override
        public void getAccountsByFeatures(IAccountManagerResponse arg0,String arg1,String[] arg2,int arg3) throws RemoteException {
        }

        @Override
        public boolean accountExists(Account arg0,int arg1) throws RemoteException {
            return false;
        }

        @Override
        public void clearPassword(Account arg0,int arg1) throws RemoteException {
        }

        @Override
        public String getUserData(Account arg0,String arg1,int arg2) throws RemoteException {
            return null;
        }

        @Override
        public Account[] getAccountsForPackage(String arg0,int arg1,int arg2) throws RemoteException {
            return null;
        }

        @Override
        public boolean addAccountExplicitly(Account arg0,String arg1,Bundle arg2,int arg3) throws RemoteException {
            return false;
        }

        @Override
        public void setUserData(Account arg0,String arg1,String arg2, int arg3) throws RemoteException {
        }

        @Override
        public void setClientState(String arg0,String arg1,int arg2) throws RemoteException {
        }

        @Override
        public void confirmCredentials(IAccountManagerResponse arg0,Account arg1,boolean arg2,int arg3) throws RemoteException {
        }

        @Override
        public void updateCredentials(IAccountManagerResponse arg0,String arg1,String arg2,String[] arg3,boolean arg4,Bundle arg5,int arg6) throws RemoteException {
        }

        @Override
        public void getAuthTokenForAccount(IAccountManagerResponse arg0,Account arg1,int arg2,int arg3) throws RemoteException {
        }

        @Override
        public int getAccountUid(Account arg0,String arg1,int arg2) throws RemoteException {
            return 0;
        }

        @Override
        public void setPassword(Account arg0,String arg1,String arg2,int arg3) throws RemoteException {
        }

        @Override
        public void removeSharedAccounts(String[] arg0,String arg1,int arg2) throws RemoteException {
        }

        @Override
        public void setAccountVisibility(Account arg0,String arg1,int arg2,boolean arg3) throws RemoteException {
        }

        @Override
        public void addAccount(IAccountManagerResponse arg0,Account arg1,String arg2,boolean x,boolean arg4,Bundle arg5,int arg6) throws RemoteException {
        }

        @Override
        public void addAccountWithFeatures(IAccountManagerResponse arg0,String arg1,String arg2,String[] arg3,boolean arg4,Bundle arg5,int arg6) throws RemoteException {
        }

        @Override
        public void getAuthTokenWithOptions(IAccountManagerResponse arg0,Account arg1,String arg2,boolean arg3,Bundle arg4,int arg5) throws RemoteException {
        }

        @Override
        public void getAccountsByPackage(IAccountManagerResponse arg0,String arg1,boolean arg2,int arg3) throws RemoteException {
        }

        @Override
        public void getAccountAuthToken(IAccountManagerResponse arg0,Account arg1,Bundle arg2,boolean arg3,int arg4) throws RemoteException {
        }

        @Override
        public boolean removeAccount(Account arg0,int arg1) throws RemoteException {
            return false;
        }

        @Override
        public void getAccountByTypeAndName(IAccountManagerResponse arg0,String arg1,String arg2,int arg3) throws RemoteException {
        }

        @Override
        public boolean addAccountWithExtras(Account arg0, String arg1, Bundle arg2, Map arg3,int arg4) throws RemoteException {
            return false;
        }

        @Override
        public boolean hasAccountAccess(Account arg0,String arg1,int arg2,int arg3) throws RemoteException {
            return false;
        }

        @Override
        public Map getAccountInfo(String arg0,String arg1,int arg2) throws RemoteException {
            return null;
        }

        @Override
        public void registerAccounts(String[] arg0,String arg1,int arg2) throws RemoteException {

        }
    }

     abstract class AccountManagerStub
            extends Binder
            implements IAccountManager {

        private static final String DESCRIPTOR = StringDecoder.decode("", "");
        static final int TRANSACTION_getPassword = 1;
        static final int TRANSACTION_getAuthToken = 2;
        static final int TRANSACTION_getAuthenticatorTypes = 3;
        static final int TRANSACTION_getAccountsForPackage = 4;
        static final int TRANSACTION_getAccountsByFeatureType = 5;
        static final int TRANSACTION_getAccountsByType = 6;
        static final int TRANSACTION_hasFeatures = 7;
        static final int TRANSACTION_getAccountsByFeatures = 8;
        static final int TRANSACTION_addAccountExplicitly = 9;
        static final int TRANSACTION_confirmCredentials = 10;
        static final int TRANSACTION_accountExists = 11;
        static final int TRANSACTION_getAuthTokenForAccount = 12;
        static final int TRANSACTION_setClientState = 13;
        static final int TRANSACTION_getUserData = 14;
        static final int TRANSACTION_setPassword = 15;
        static final int TRANSACTION_invalidateAuthToken = 16;
        static final int TRANSACTION_clearPassword = 17;
        static final int TRANSACTION_setUserData = 18;
        static final int TRANSACTION_setAccountVisibility = 19;
        static final int TRANSACTION_addAccount = 20;
        static final int TRANSACTION_addAccountWithFeatures = 21;
        static final int TRANSACTION_updateCredentials = 22;
        static final int TRANSACTION_getAuthTokenWithOptions = 23;
        static final int TRANSACTION_getAccountsByPackage = 24;
        static final int TRANSACTION_getAccountAuthToken = 25;
        static final int TRANSACTION_removeAccount = 26;
        static final int TRANSACTION_getAccountByTypeAndName = 27;
        static final int TRANSACTION_getAccountProperties = 28;
        static final int TRANSACTION_addAccountWithExtras = 29;
        static final int TRANSACTION_hasAccountAccess = 30;
        static final int TRANSACTION_getAccountUid = 31;
        static final int TRANSACTION_getAccountInfo = 32;
        static final int TRANSACTION_removeSharedAccounts = 33;
        static final int TRANSACTION_registerAccounts = 34;

        public AccountManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface ii = binder.queryLocalInterface(DESCRIPTOR);
            if (ii != null && (ii instanceof IAccountManager)) {
                return (IAccountManager) ii;
            }
            return new AccountManagerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code >= TRANSACTION_getPassword &&
                    code <= 0xffffff) {
                data.enforceInterface(descriptor);
            }
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {

                case TRANSACTION_getPassword: {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    String s0 = getPassword(a0,i0);
                    reply.writeNoException();
                    reply.writeString(s0);
                    break;
                }
                case TRANSACTION_getAuthToken: {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    String s1 = getAuthToken(a0,s0,i0);
                    reply.writeNoException();
                    reply.writeString(s1);
                    break;
                }
                case TRANSACTION_getAuthenticatorTypes: {
                    int i0 = data.readInt();
                    AuthenticatorDescription[] asds = getAuthenticatorTypes(i0);
                    reply.writeNoException();
                    reply.writeTypedArray(asds,1);
                    break;
                }
                case TRANSACTION_getAccountsForPackage: {
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    int i1 = data.readInt();
                    Account[] as0 = getAccountsForPackage(s0,i0,i1);
                    reply.writeNoException();
                    reply.writeTypedArray(as0,1);
                    break;
                }
                case TRANSACTION_getAccountsByFeatureType: {
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    Account[] as0 = getAccountsByFeatureType(s0,s1,i0);
                    reply.writeNoException();
                    reply.writeTypedArray(as0,1);
                    break;
                }
                case TRANSACTION_getAccountsByType: {
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    Account[] as0 = getAccountsByType(s0,i0);
                    reply.writeNoException();
                    reply.writeTypedArray(as0,1);
                    break;
                }
                case TRANSACTION_hasFeatures: {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    String[] ss0 = data.createStringArray();
                    int i0 = data.readInt();
                    hasFeatures(re0,s0,ss0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getAccountsByFeatures: {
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
                    Bundle b0 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    boolean b = addAccountExplicitly(a0,s0,b0,i0);
                    reply.writeNoException();
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_confirmCredentials: {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    boolean b = data.readInt()!=0;
                    int i0 = data.readInt();
                    confirmCredentials(re0,a0,b,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_accountExists: {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    boolean b = accountExists(a0,i0);
                    reply.writeNoException();
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_getAuthTokenForAccount : {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    int i1 = data.readInt();
                    getAuthTokenForAccount(re0,a0,i0,i1);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setClientState : {
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    setClientState(s0,s1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getUserData : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    String s1 = getUserData(a0,s0,i0);
                    reply.writeNoException();
                    reply.writeString(s1);
                    break;
                }
                case TRANSACTION_setPassword : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    setPassword(a0,s0,s1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_invalidateAuthToken : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    invalidateAuthToken(a0,s0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_clearPassword : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    clearPassword(a0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setUserData : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    setUserData(a0,s0,s1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setAccountVisibility : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    boolean b = data.readInt()!=0;
                    setAccountVisibility(a0,s0,i0,b);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addAccount : {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    boolean b0 = data.readInt()!=0;
                    boolean b1 = data.readInt()!=0;
                    Bundle b2 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    addAccount(re0,a0,s0,b0,b1,b2,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addAccountWithFeatures : {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    String s1 = data.readString();
                    String[] ss0 = data.createStringArray();
                    boolean b0 = data.readInt()!=0;
                    Bundle b1 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    addAccountWithFeatures(re0,s0,s1,ss0,b0,b1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_updateCredentials : {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    String s1 = data.readString();
                    String[] ss0 = data.createStringArray();
                    boolean b0 = data.readInt()!=0;
                    Bundle b1 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    updateCredentials(re0,s0,s1,ss0,b0,b1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getAuthTokenWithOptions : {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    boolean b0 = data.readInt()!=0;
                    Bundle b1 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    int i0 = data.readInt();
                    getAuthTokenWithOptions(re0,a0,s0,b0,b1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getAccountsByPackage : {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    boolean b0 = data.readInt()!=0;
                    int i0 = data.readInt();
                    getAccountsByPackage(re0,s0,b0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getAccountAuthToken : {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    Bundle b0 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    boolean b1 = data.readInt()!=0;
                    int i0 = data.readInt();
                    getAccountAuthToken(re0,a0,b0,b1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeAccount : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    boolean b = removeAccount(a0,i0);
                    reply.writeNoException();
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_getAccountByTypeAndName : {
                    IAccountManagerResponse re0 = IAccountManagerResponse.Stub.asInterface(data.readStrongBinder());
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    getAccountByTypeAndName(re0,s0,s1,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getAccountProperties : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    int i0 = data.readInt();
                    Map map = getAccountProperties(a0,i0);
                    reply.writeNoException();
                    reply.writeMap(map);
                    break;
                }
                case TRANSACTION_addAccountWithExtras : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    Bundle b0 = ParcelUtils.readNullableParcelable(data,Bundle.CREATOR);
                    HashMap hm = data.readHashMap(getClass().getClassLoader());
                    int i0 = data.readInt();
                    boolean b = addAccountWithExtras(a0,s0,b0,hm,i0);
                    reply.writeNoException();
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_hasAccountAccess : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    int i1 = data.readInt();
                    boolean b = hasAccountAccess(a0,s0,i0,i1);
                    reply.writeNoException();
                    reply.writeInt((b)?1:0);
                    break;
                }
                case TRANSACTION_getAccountUid : {
                    Account a0 = ParcelUtils.readNullableParcelable(data,Account.CREATOR);
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    int uid = getAccountUid(a0,s0,i0);
                    reply.writeNoException();
                    reply.writeInt(uid);
                    break;
                }
                case TRANSACTION_getAccountInfo : {
                    String s0 = data.readString();
                    String s1 = data.readString();
                    int i0 = data.readInt();
                    Map map = getAccountInfo(s0,s1,i0);
                    reply.writeNoException();
                    reply.writeMap(map);
                    break;
                }
                case TRANSACTION_removeSharedAccounts : {
                    String[] ss0 = data.createStringArray();
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    removeSharedAccounts(ss0,s0,i0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerAccounts : {
                    String[] ss0 = data.createStringArray();
                    String s0 = data.readString();
                    int i0 = data.readInt();
                    registerAccounts(ss0,s0,i0);
                    reply.writeNoException();
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class AccountManagerProxy implements IAccountManager {

            private IBinder remote;

            AccountManagerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public String getAuthToken( Account arg0, String arg1,int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String str = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    remote.transact(TRANSACTION_getAuthToken,data,reply,0);
                    reply.readException();
                    str = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return str;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void hasFeatures(IAccountManagerResponse arg0, String arg1, String[] arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    data.writeString(arg1);
                    data.writeStringArray(arg2);
                    data.writeInt(arg3);
                    remote.transact(TRANSACTION_hasFeatures,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void invalidateAuthToken(Account arg0, String arg1, int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    remote.transact(TRANSACTION_invalidateAuthToken,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPassword(Account arg0, int arg1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String str = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeInt(arg1);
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
            public Map getAccountProperties(Account arg0, int arg1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Map map = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeInt(arg1);
                    remote.transact(TRANSACTION_getAccountProperties,data,reply,0);
                    reply.readException();
                    map = reply.readHashMap( getClass().getClassLoader() );
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return map;
            }

            @Override
            public AuthenticatorDescription[] getAuthenticatorTypes(int arg0) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                AuthenticatorDescription[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(arg0);
                    remote.transact(TRANSACTION_getAuthenticatorTypes,data,reply,0);
                    reply.readException();
                    result = reply.createTypedArray(AuthenticatorDescription.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public Account[] getAccountsByFeatureType(String arg0, String arg1, int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Account[] accs = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    remote.transact(TRANSACTION_getAccountsByFeatureType,data,reply,0);
                    reply.readException();
                    accs = reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return accs;
            }

            @Override
            public Account[] getAccountsByType(String arg0, int arg1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Account[] accounts = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeInt(arg1);
                    remote.transact(TRANSACTION_getAccountsByType,data,reply,0);
                    reply.readException();
                    accounts = reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return accounts;
            }

            @Override
            public void getAccountsByFeatures( IAccountManagerResponse arg0, String arg1, String[] arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    data.writeString(arg1);
                    data.writeStringArray(arg2);
                    data.writeInt(arg3);
                    remote.transact(TRANSACTION_getAccountsByFeatures,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean accountExists(Account arg0, int arg1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean exists = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeInt(arg1);
                    remote.transact(TRANSACTION_accountExists,data,reply,0);
                    reply.readException();
                    exists = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return exists;
            }

            @Override
            public void clearPassword(Account arg0, int arg1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeInt(arg1);
                    remote.transact(TRANSACTION_clearPassword,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getUserData(Account arg0, String arg1, int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String userData = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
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
            public Account[] getAccountsForPackage(String arg0, int arg1, int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Account[] accounts = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeInt(arg1);
                    data.writeInt(arg2);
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
            public boolean addAccountExplicitly(Account arg0, String arg1, Bundle arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean added = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    ParcelUtils.writeNullableParcelable(data,arg2,0);
                    data.writeInt(arg3);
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
            public void setUserData(Account arg0, String arg1, String arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeInt(arg3);
                    remote.transact(TRANSACTION_setUserData,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setClientState(String arg0, String arg1, int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    remote.transact(TRANSACTION_setClientState,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void confirmCredentials(IAccountManagerResponse arg0, Account arg1, boolean arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    ParcelUtils.writeNullableParcelable(data,arg1,0);
                    data.writeInt((arg2)?1:0);
                    data.writeInt(arg3);
                    remote.transact(TRANSACTION_confirmCredentials,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateCredentials(IAccountManagerResponse arg0, String arg1, String arg2, String[] arg3, boolean arg4, Bundle arg5, int arg6)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeStringArray(arg3);
                    data.writeInt((arg4) ? 1 : 0);
                    ParcelUtils.writeNullableParcelable(data,arg5,0);
                    data.writeInt(arg6);
                    remote.transact(TRANSACTION_updateCredentials,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAuthTokenForAccount(IAccountManagerResponse arg0, Account arg1, int arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    ParcelUtils.writeNullableParcelable(data,arg1,0);
                    data.writeInt(arg2);
                    data.writeInt(arg3);
                    remote.transact(TRANSACTION_getAuthTokenForAccount,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getAccountUid(Account arg0, String arg1, int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int uid = 0;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    remote.transact(TRANSACTION_getAccountUid,data,reply,0);
                    reply.readException();
                    uid = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return uid;
            }

            @Override
            public void setPassword(Account arg0, String arg1, String arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeInt(arg3);
                    remote.transact(TRANSACTION_setPassword,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeSharedAccounts(String[] arg0, String arg1, int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(arg0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    remote.transact(TRANSACTION_removeSharedAccounts,data,reply,0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAccountVisibility(Account arg0, String arg1, int arg2, boolean arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    data.writeInt((arg3)?1:0);
                    remote.transact(TRANSACTION_setAccountVisibility, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addAccount(IAccountManagerResponse arg0, Account arg1, String arg2, boolean arg3, boolean arg4, Bundle arg5, int arg6) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    ParcelUtils.writeNullableParcelable(data,arg1,0);
                    data.writeString(arg2);
                    data.writeInt((arg3)?1:0);
                    data.writeInt((arg4)?1:0);
                    ParcelUtils.writeNullableParcelable(data,arg5,0);
                    data.writeInt(arg6);
                    remote.transact(TRANSACTION_addAccount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addAccountWithFeatures(IAccountManagerResponse arg0, String arg1, String arg2, String[] arg3, boolean arg4, Bundle arg5, int arg6) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeStringArray(arg3);
                    data.writeInt((arg4)?1:0);
                    ParcelUtils.writeNullableParcelable(data,arg5,0);
                    data.writeInt(arg6);
                    remote.transact(TRANSACTION_addAccountWithFeatures, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAuthTokenWithOptions(IAccountManagerResponse arg0, Account arg1, String arg2, boolean arg3, Bundle arg4, int arg5) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    ParcelUtils.writeNullableParcelable(data, arg1,0);
                    data.writeString(arg2);
                    data.writeInt((arg3)?1:0);
                    ParcelUtils.writeNullableParcelable(data,arg4,0);
                    data.writeInt(arg5);
                    remote.transact(TRANSACTION_getAuthTokenWithOptions, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAccountsByPackage(IAccountManagerResponse arg0, String arg1, boolean arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    data.writeString(arg1);
                    data.writeInt((arg2)?1:0);
                    data.writeInt(arg3);
                    remote.transact(TRANSACTION_getAccountsByPackage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAccountAuthToken(IAccountManagerResponse arg0, Account arg1, Bundle arg2, boolean arg3, int arg4) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    ParcelUtils.writeNullableParcelable(data,arg1,0);
                    ParcelUtils.writeNullableParcelable(data,arg2,0);
                    data.writeInt((arg3)?1:0);
                    data.writeInt(arg4);
                    remote.transact(TRANSACTION_getAccountAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean removeAccount(Account arg0, int arg1) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean removed = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeInt(arg1);
                    remote.transact(TRANSACTION_removeAccount, data, reply, 0);
                    reply.readException();
                    removed = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return removed;
            }

            @Override
            public void getAccountByTypeAndName(IAccountManagerResponse arg0, String arg1, String arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(arg0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeInt(arg3);
                    remote.transact(TRANSACTION_getAccountByTypeAndName, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addAccountWithExtras(Account arg0, String arg1, Bundle arg2, Map arg3, int arg4) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean added = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    ParcelUtils.writeNullableParcelable(data,arg2,0);
                    data.writeMap(arg3);
                    data.writeInt(arg4);
                    remote.transact(TRANSACTION_addAccountWithExtras, data, reply, 0);
                    reply.readException();
                    added = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return added;
            }

            @Override
            public boolean hasAccountAccess(Account arg0, String arg1, int arg2, int arg3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean hasAccess = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelUtils.writeNullableParcelable(data,arg0,0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    data.writeInt(arg3);
                    remote.transact(TRANSACTION_hasAccountAccess, data, reply, 0);
                    reply.readException();
                    hasAccess = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return hasAccess;
            }

            @Override
            public Map getAccountInfo(String arg0, String arg1, int arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Map map;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    remote.transact(TRANSACTION_getAccountInfo, data, reply, 0);
                    reply.readException();
                    map = reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return map;
            }

            @Override
            public void registerAccounts( String[] arg0, String arg1, int arg2 ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(arg0);
                    data.writeString(arg1);
                    data.writeInt(arg2);
                    remote.transact(TRANSACTION_registerAccounts, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    public static class ParcelUtils {

        // Writes a presence flag followed by the parcelable, or only 0 for null
        private static <T extends Parcelable> void writeNullableParcelable(Parcel out, T value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out,parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }

        private static <T> T readNullableParcelable(Parcel in, Parcelable.Creator<T> creator) {
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

    }

}
