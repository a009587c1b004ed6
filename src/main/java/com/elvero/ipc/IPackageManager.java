/*
 * Defines a Binder IPC contract for package lookups and package management operations, written out
 * by hand in the shape of an AIDL interface. A client passes an IBinder to Stub.asInterface and
 * gets back either the local Stub itself or a Proxy. Each Proxy method writes the interface token
 * and its arguments into a Parcel, sends one blocking transaction under a fixed code, and decodes
 * the reply. On the serving side, Stub.onTransact checks the token, reads the arguments back in
 * the same order, calls the concrete implementation, and writes a no-exception header followed by
 * the result. ParcelUtils holds the null-marker encoding that both sides share, and DefaultImpl
 * returns null or false, or does nothing.
 */
package com.elvero.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.elvero.entity.pm.InstallOption;

import java.util.List;

/**
 * The methods declared at the bottom are what a concrete subclass of Stub must implement. Each one
 * can throw RemoteException, because a call made through a Proxy crosses a process boundary and
 * can fail in transit.
 */
public interface IPackageManager extends IInterface {
    /**
     * Interface token string obtained from StringDecryptor. It identifies this contract on the
     * wire.
     */
    String DESCRIPTOR = StringDecryptor.decrypt("", "");
    /**
     * Server-side base class. A concrete subclass supplies the interface methods, and Binder hands
     * each incoming transaction to onTransact, which unpacks the call and dispatches it to those
     * methods.
     */
    abstract class Stub extends Binder implements IPackageManager {
        /**
         * Transaction codes. A Proxy and the Stub it talks to must agree on every value, because
         * the code alone decides which arguments onTransact reads and which method it calls. The
         * values run upward from 1 (FIRST_CALL_TRANSACTION), inside the range for which onTransact
         * enforces the interface token. Renumbering any of them breaks callers built against the
         * old numbers.
         */
        static final int TRANSACTION_resolveActivity = 1;
        static final int TRANSACTION_resolveService = 2;
        static final int TRANSACTION_getProviderInfo = 3;
        static final int TRANSACTION_resolveIntent = 4;
        static final int TRANSACTION_getApplicationInfo = 5;
        static final int TRANSACTION_getPackageInfo = 6;
        static final int TRANSACTION_getServiceInfo = 7;
        static final int TRANSACTION_getActivityInfo = 8;
        static final int TRANSACTION_getReceiverInfo = 9;
        /**
         * Code for the ComponentName overload of getProviderInfo. It is kept apart from code 3,
         * which takes an authority string, because Java overloading does not carry onto the wire.
         */
        static final int TRANSACTION_getProviderInfoByComponents = 10;
        static final int TRANSACTION_getInstalledApplications = 11;
        static final int TRANSACTION_getInstalledPackages = 12;
        static final int TRANSACTION_queryIntentActivities = 13;
        static final int TRANSACTION_queryBroadcastReceivers = 14;
        static final int TRANSACTION_queryIntentServices = 15;
        static final int TRANSACTION_queryContentProviders = 16;
        static final int TRANSACTION_installPackage = 17;
        static final int TRANSACTION_setPackageSuspended = 18;
        static final int TRANSACTION_deletePackage = 19;
        static final int TRANSACTION_setApplicationHidden = 20;
        static final int TRANSACTION_clearApplicationData = 21;
        static final int TRANSACTION_freeStorage = 22;
        static final int TRANSACTION_isPackageAvailable = 23;
        static final int TRANSACTION_getPackageList = 24;
        static final int TRANSACTION_getPackageNames = 25;
        /**
         * Registers this object as the local interface for the token. A later queryLocalInterface
         * with the same token in this process then returns this Stub, which lets asInterface skip
         * creating a Proxy.
         */
        public Stub() {
            this.attachInterface(this, StringDecryptor.decrypt("", ""));
        }
        /**
         * Returns null for a null binder. In the same process, the binder is the Stub itself,
         * found through the registration made in the constructor, and calls run directly with no
         * parceling. Otherwise the binder is wrapped in a new Proxy, one per asInterface call.
         */
        public static IPackageManager asInterface(IBinder obj) {
            IInterface iIn;
            if(obj == null) {
                return null;
            }
            iIn = obj.queryLocalInterface(StringDecryptor.decrypt("", ""));
            // The instanceof check stops an object of an unrelated type registered under the same
            // token from being cast. Such a binder falls through and is treated as remote.
            if(iIn != null && iIn instanceof IPackageManager) {
                return (IPackageManager)iIn;
            }
            return new Proxy(obj);
        }
        /**
         * The Stub is itself the Binder, so it returns itself unchanged. Proxy.asBinder returns
         * the remote binder it wraps instead.
         */
        @Override  // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }
        /**
         * Dispatch runs in three steps: verify the token for call codes, answer
         * INTERFACE_TRANSACTION with the token, then decode by code. Each case reads its arguments
         * directly inside the method call's argument list. This relies on Java's left-to-right
         * evaluation to consume the Parcel in the order the Proxy wrote it, so swapping two reads
         * would misparse everything after them. Returning true tells Binder the code was handled.
         */
        @Override  // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String stringDescriptor = StringDecryptor.decrypt("", "");
            // Only call codes are token-checked. INTERFACE_TRANSACTION lies above
            // LAST_CALL_TRANSACTION and is answered without a token check, since its caller is
            // asking what the token is.
            if(code >= TRANSACTION_resolveActivity && code <= LAST_CALL_TRANSACTION) {
                // enforceInterface reads the token at the head of data and throws
                // SecurityException if it differs from the expected one. On success, the reads
                // below start right after the token.
                data.enforceInterface(stringDescriptor);
            }
            switch(code) {
                // A descriptor query is answered with the token string alone, with no exception
                // header in front of it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(stringDescriptor);
                    return true;
                }
                default: {
                    // The inner switch handles this interface's call codes. Any other code goes to
                    // Binder.onTransact, which handles the framework's own codes and returns false
                    // for the rest.
                    switch(code) {
                        case TRANSACTION_resolveActivity: {
                            // Read order is Intent, flags, resolved type, user id, matching
                            // Proxy.resolveActivity. A null Intent arrives as a 0 marker and is
                            // passed to the implementation as null.
                            ResolveInfo ri = this.resolveActivity(ParcelUtils.readTypedObject(data, Intent.CREATOR), data.readInt(), data.readString(), data.readInt());
                            // The header must precede the result, because the Proxy calls
                            // readException before decoding the ResolveInfo. If the implementation
                            // throws, this line is skipped, Binder reports the exception in reply,
                            // and the Proxy's readException rethrows it.
                            reply.writeNoException();
                            // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written
                            // as a return value. A null result is written as a single 0 marker.
                            ParcelUtils.writeTypedObject(reply, ri, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_resolveService: {
                            // Same argument layout as resolveActivity; the two differ only by
                            // transaction code and by which implementation method receives the
                            // call.
                            ResolveInfo ri1 = this.resolveService(ParcelUtils.readTypedObject(data, Intent.CREATOR), data.readInt(), data.readString(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, ri1, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getProviderInfo: {
                            // The authority string comes first, then flags and user id. This case
                            // never reads a ComponentName, which is what separates it from code
                            // 10.
                            ProviderInfo pi = this.getProviderInfo(data.readString(), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, pi, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_resolveIntent: {
                            // resolveIntent reads the resolved type before the flags, unlike
                            // resolveActivity and resolveService. This matches the parameter order
                            // of its interface method and Proxy.
                            ResolveInfo ri2 = this.resolveIntent(ParcelUtils.readTypedObject(data, Intent.CREATOR), data.readString(), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, ri2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getApplicationInfo: {
                            ApplicationInfo ai = this.getApplicationInfo(data.readString(), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, ai, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getPackageInfo: {
                            PackageInfo pi1 = this.getPackageInfo(data.readString(), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, pi1, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getServiceInfo: {
                            // ComponentName-based lookups read the component with its 1/0 presence
                            // marker, then flags, then user id. The same three-value layout is
                            // used by the activity, receiver and provider cases below.
                            ServiceInfo si = this.getServiceInfo(ParcelUtils.readTypedObject(data, ComponentName.CREATOR), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, si, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getActivityInfo: {
                            ActivityInfo ai1 = this.getActivityInfo(ParcelUtils.readTypedObject(data, ComponentName.CREATOR), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, ai1, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getReceiverInfo: {
                            // Receiver lookups return ActivityInfo, the same result type as
                            // activity lookups, and are written back the same way.
                            ActivityInfo ai2 = this.getReceiverInfo(ParcelUtils.readTypedObject(data, ComponentName.CREATOR), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, ai2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getProviderInfoByComponents: {
                            // Code 10 reaches the ComponentName overload of getProviderInfo. Java
                            // picks that overload from the static type of the first argument,
                            // which readTypedObject with ComponentName.CREATOR fixes as
                            // ComponentName.
                            ProviderInfo pi2 = this.getProviderInfo(ParcelUtils.readTypedObject(data, ComponentName.CREATOR), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, pi2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getInstalledApplications: {
                            // Lists go out as a count followed by each element with its own
                            // marker. A null list is written as count -1, which the Proxy's
                            // createTypedArrayList turns back into null.
                            List<ApplicationInfo> list = this.getInstalledApplications(data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedList(reply, list, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getInstalledPackages: {
                            List<PackageInfo> list1 = this.getInstalledPackages(data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedList(reply, list1, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_queryIntentActivities: {
                            // Activity and broadcast queries share the four-value layout of
                            // resolveActivity: Intent, flags, resolved type, user id.
                            List<ResolveInfo> list2 = this.queryIntentActivities(ParcelUtils.readTypedObject(data, Intent.CREATOR), data.readInt(), data.readString(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedList(reply, list2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_queryBroadcastReceivers: {
                            List<ResolveInfo> list3 = this.queryBroadcastReceivers(ParcelUtils.readTypedObject(data, Intent.CREATOR), data.readInt(), data.readString(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedList(reply, list3, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_queryIntentServices: {
                            // Service queries carry no resolved type, only Intent, flags and user
                            // id, so this case reads one value fewer than the activity and
                            // receiver queries.
                            List<ResolveInfo> list4 = this.queryIntentServices(ParcelUtils.readTypedObject(data, Intent.CREATOR), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedList(reply, list4, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_queryContentProviders: {
                            // Reads an authority string followed by three ints, in the order
                            // flags, uid, user id. The Proxy writes them in the same order, so a
                            // change on one side must be mirrored on the other.
                            List<ProviderInfo> list5 = this.queryContentProviders(data.readString(), data.readInt(), data.readInt(), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedList(reply, list5, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_installPackage: {
                            // Reads the package path string, then an InstallOption with its
                            // presence marker, then the calling uid. The TagMessage result is
                            // written back with a marker, so a null result reaches the Proxy as
                            // null.
                            TagMessage res = this.installPackage(data.readString(), ParcelUtils.readTypedObject(data, InstallOption.CREATOR), data.readInt());
                            reply.writeNoException();
                            ParcelUtils.writeTypedObject(reply, res, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_setPackageSuspended: {
                            // Calls that return void write only the exception header, and their
                            // Proxy reads nothing after readException.
                            this.setPackageSuspended(data.readString(), data.readInt());
                            reply.writeNoException();
                            return true;
                        }
                        case TRANSACTION_deletePackage: {
                            // Delete takes only the package name, with no user id, so the request
                            // carries a single string after the token.
                            this.deletePackage(data.readString());
                            reply.writeNoException();
                            return true;
                        }
                        case TRANSACTION_setApplicationHidden: {
                            this.setApplicationHidden(data.readString(), data.readInt());
                            reply.writeNoException();
                            return true;
                        }
                        case TRANSACTION_clearApplicationData: {
                            this.clearApplicationData(data.readString(), data.readInt());
                            reply.writeNoException();
                            return true;
                        }
                        case TRANSACTION_freeStorage: {
                            // The size travels as a 32-bit int, so the largest value that can be
                            // requested is Integer.MAX_VALUE.
                            this.freeStorage(data.readInt());
                            reply.writeNoException();
                            return true;
                        }
                        case TRANSACTION_isPackageAvailable: {
                            boolean isAvailable = this.isPackageAvailable(data.readString(), data.readInt());
                            reply.writeNoException();
                            // The boolean is sent as int 1 or 0. The Proxy treats any nonzero
                            // value as true.
                            reply.writeInt(isAvailable ? 1 : 0);
                            return true;
                        }
                        case TRANSACTION_getPackageList: {
                            List<CloneRecord> records = this.getPackageList(data.readInt());
                            reply.writeNoException();
                            // CloneRecord elements are written by their own writeToParcel under
                            // the shared list encoding. CloneRecord.CREATOR on the Proxy side must
                            // therefore read its fields in the same order they are written.
                            ParcelUtils.writeTypedList(reply, records, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                            return true;
                        }
                        case TRANSACTION_getPackageNames: {
                            String[] names = this.getPackageNames(data.readInt(), data.readInt());
                            reply.writeNoException();
                            // writeStringArray writes the length and then each string. A null
                            // array is written as length -1 and comes back from createStringArray
                            // as null.
                            reply.writeStringArray(names);
                            return true;
                        }
                        default: {
                            // Unknown codes, including codes above 25 that lie within the call
                            // range, are left to Binder.onTransact; their token has already been
                            // enforced at this point.
                            return super.onTransact(code, data, reply, flags);
                        }
                    }
                }
            }
        }
        private static class Proxy implements IPackageManager {
            private IBinder mRemote;
            Proxy(IBinder remote) {
                this.mRemote = remote;
            }
            /**
             * Every Proxy method follows the same sequence: obtain data and reply Parcels, write
             * the token, write the arguments in the order onTransact reads them, transact with
             * flags 0, call readException, decode any result, and recycle both Parcels in finally.
             * The finally block releases the Parcels even when transact or readException throws.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public ResolveInfo resolveService(Intent service, int flag, String resolvedType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ResolveInfo resolveInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    // The Intent is written with a 1/0 presence marker and flags 0, so a null
                    // Intent is sent as a single 0 instead of failing here.
                    ParcelUtils.writeTypedObject(data, service, 0);
                    data.writeInt(flag);
                    data.writeString(resolvedType);
                    data.writeInt(userId);
                    // Flag 0 makes this a two-way call: the thread blocks until the Stub has
                    // filled in the reply. transact can throw RemoteException, for example
                    // DeadObjectException when the serving process has died.
                    this.mRemote.transact(Stub.TRANSACTION_resolveService, data, reply, 0);
                    // This must come before the result is read. It consumes the header written by
                    // writeNoException, or rethrows the exception the server side reported, so a
                    // failed call never reaches the decode step.
                    reply.readException();
                    // A 0 marker in reply yields null, so callers must handle a null ResolveInfo
                    // whenever the implementation returned null.
                    resolveInfo = ParcelUtils.readTypedObject(reply, ResolveInfo.CREATOR);
                }
                finally {
                    // Recycling hands the Parcels back for reuse. The decoded object has already
                    // been built by its CREATOR, so it no longer depends on reply.
                    reply.recycle();
                    data.recycle();
                }
                return resolveInfo;
            }
            /**
             * Returns the wrapped remote binder, not this Proxy, so the object can be passed on as
             * a binder or given to asInterface again.
             */
            @Override  // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }
            /**
             * Same layout as resolveService; the only difference is the code, 1 here against 2
             * there, which is all that tells the Stub which method to call.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public ResolveInfo resolveActivity(Intent intent, int flag, String resolvedType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ResolveInfo resolveInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeTypedObject(data, intent, 0);
                    data.writeInt(flag);
                    data.writeString(resolvedType);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_resolveActivity, data, reply, 0);
                    reply.readException();
                    resolveInfo = ParcelUtils.readTypedObject(reply, ResolveInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return resolveInfo;
            }
            /**
             * Sends authority, flags and user id under code 3. The ComponentName overload further
             * down uses code 10 instead.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public ProviderInfo getProviderInfo(String authority, int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ProviderInfo providerInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(authority);
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getProviderInfo, data, reply, 0);
                    reply.readException();
                    providerInfo = ParcelUtils.readTypedObject(reply, ProviderInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return providerInfo;
            }
            /**
             * Returns the token produced by the same StringDecryptor call that each method writes
             * at the head of its request.
             */
            public String getInterfaceDescriptor() {
                return StringDecryptor.decrypt("", "");
            }
            /**
             * The package name is written with writeString, so a null name is sent as a null
             * string and the implementation receives null.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public PackageInfo getPackageInfo(String packageName, int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                PackageInfo packageInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(packageName);
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getPackageInfo, data, reply, 0);
                    reply.readException();
                    packageInfo = ParcelUtils.readTypedObject(reply, PackageInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return packageInfo;
            }
            /**
             * The request carries only the package name and the user id, with no separate on/off
             * value. The reply holds just the exception header.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public void setApplicationHidden(String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(packageName);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_setApplicationHidden, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            /**
             * Same shape as setApplicationHidden: package name and user id under its own code,
             * with nothing to decode after readException.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public void setPackageSuspended(String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(packageName);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_setPackageSuspended, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            /**
             * Decodes the int written by the Stub. For example, a reply of header then 1 gives
             * true, and header then 0 leaves available at false. If transact or readException
             * throws, the exception propagates and no value is returned.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public boolean isPackageAvailable(String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean available = false;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(packageName);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_isPackageAvailable, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0) {
                        available = true;
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return available;
            }
            /**
             * The ComponentName is written with its presence marker, so a null component reaches
             * the implementation as null, followed by flags and user id.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public ActivityInfo getActivityInfo(ComponentName componentName, int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ActivityInfo activityInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeTypedObject(data, componentName, 0);
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getActivityInfo, data, reply, 0);
                    reply.readException();
                    activityInfo = ParcelUtils.readTypedObject(reply, ActivityInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return activityInfo;
            }
            /**
             * This overload shares its name with the authority-based getProviderInfo, but it is
             * sent under code 10, so the Stub dispatches to the matching overload.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public ProviderInfo getProviderInfo(ComponentName name, int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ProviderInfo providerInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeTypedObject(data, name, 0);
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getProviderInfoByComponents, data, reply, 0);
                    reply.readException();
                    providerInfo = ParcelUtils.readTypedObject(reply, ProviderInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return providerInfo;
            }
            /**
             * Writes the resolved type before the flags, matching the read order in the Stub's
             * resolveIntent case, which differs from resolveActivity.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ResolveInfo resolveInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeTypedObject(data, intent, 0);
                    data.writeString(resolvedType);
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_resolveIntent, data, reply, 0);
                    reply.readException();
                    resolveInfo = ParcelUtils.readTypedObject(reply, ResolveInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return resolveInfo;
            }
            @Override  // com.elvero.ipc.IPackageManager
            public ApplicationInfo getApplicationInfo(String packageName, int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ApplicationInfo applicationInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(packageName);
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getApplicationInfo, data, reply, 0);
                    reply.readException();
                    applicationInfo = ParcelUtils.readTypedObject(reply, ApplicationInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return applicationInfo;
            }
            /**
             * createTypedArrayList reads the count written by the Stub's writeTypedList. A count
             * of -1 yields null, 0 yields an empty list, and N reads N marker-prefixed elements,
             * where a 0 marker becomes a null entry.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public List<ResolveInfo> queryIntentActivities(Intent intent, int flag, String resolvedType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<ResolveInfo> resolveInfoList;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeTypedObject(data, intent, 0);
                    data.writeInt(flag);
                    data.writeString(resolvedType);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_queryIntentActivities, data, reply, 0);
                    reply.readException();
                    resolveInfoList = reply.createTypedArrayList(ResolveInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return resolveInfoList;
            }
            /**
             * Only flags and user id are sent. The full list of PackageInfo objects comes back in
             * a single reply Parcel.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public List<PackageInfo> getInstalledPackages(int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<PackageInfo> packageInfoList;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getInstalledPackages, data, reply, 0);
                    reply.readException();
                    packageInfoList = reply.createTypedArrayList(PackageInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return packageInfoList;
            }
            /**
             * Receiver info comes back as ActivityInfo and is decoded with ActivityInfo.CREATOR,
             * just as getActivityInfo is.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public ActivityInfo getReceiverInfo(ComponentName name, int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ActivityInfo activityInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeTypedObject(data, name, 0);
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getReceiverInfo, data, reply, 0);
                    reply.readException();
                    activityInfo = ParcelUtils.readTypedObject(reply, ActivityInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return activityInfo;
            }
            @Override  // com.elvero.ipc.IPackageManager
            public ServiceInfo getServiceInfo(ComponentName name, int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ServiceInfo serviceInfo;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeTypedObject(data, name, 0);
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getServiceInfo, data, reply, 0);
                    reply.readException();
                    serviceInfo = ParcelUtils.readTypedObject(reply, ServiceInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return serviceInfo;
            }
            /**
             * Four values (Intent, flags, resolved type, user id) under code 14. The result is
             * decoded as a list like queryIntentActivities.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flag, String resolvedType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<ResolveInfo> resolveInfoList;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeTypedObject(data, intent, 0);
                    data.writeInt(flag);
                    data.writeString(resolvedType);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_queryBroadcastReceivers, data, reply, 0);
                    reply.readException();
                    resolveInfoList = reply.createTypedArrayList(ResolveInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return resolveInfoList;
            }
            /**
             * Writes the user id first and the calling uid second. The Stub reads two ints into
             * the same parameter positions, so swapping them would silently exchange the values.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public String[] getPackageNames(int userId, int callingUid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String[] strArray;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeInt(userId);
                    data.writeInt(callingUid);
                    this.mRemote.transact(Stub.TRANSACTION_getPackageNames, data, reply, 0);
                    reply.readException();
                    strArray = reply.createStringArray();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return strArray;
            }
            /**
             * The list is decoded with ApplicationInfo.CREATOR. A null list from the
             * implementation returns as null, and an empty one as an empty list.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public List<ApplicationInfo> getInstalledApplications(int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<ApplicationInfo> applicationInfoList;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getInstalledApplications, data, reply, 0);
                    reply.readException();
                    applicationInfoList = reply.createTypedArrayList(ApplicationInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return applicationInfoList;
            }
            /**
             * The only argument is the package name; no user id is sent for this operation.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public void deletePackage(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(packageName);
                    this.mRemote.transact(Stub.TRANSACTION_deletePackage, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            /**
             * Unlike the other Intent queries, no resolved type is sent, only Intent, flags and
             * user id.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public List<ResolveInfo> queryIntentServices(Intent service, int flag, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<ResolveInfo> resolveInfoList;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeTypedObject(data, service, 0);
                    data.writeInt(flag);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_queryIntentServices, data, reply, 0);
                    reply.readException();
                    resolveInfoList = reply.createTypedArrayList(ResolveInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return resolveInfoList;
            }
            /**
             * The list is decoded with CloneRecord.CREATOR, which must mirror the writeToParcel
             * used on the server side element by element.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public List<CloneRecord> getPackageList(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<CloneRecord> cloneRecords;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_getPackageList, data, reply, 0);
                    reply.readException();
                    cloneRecords = reply.createTypedArrayList(CloneRecord.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return cloneRecords;
            }
            /**
             * Writes the authority, then flags, uid and user id as three separate ints, in the
             * order the Stub's case 16 reads them.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public List<ProviderInfo> queryContentProviders(String queryAuthority, int flag, int uid, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<ProviderInfo> providerInfoList;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(queryAuthority);
                    data.writeInt(flag);
                    data.writeInt(uid);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_queryContentProviders, data, reply, 0);
                    reply.readException();
                    providerInfoList = reply.createTypedArrayList(ProviderInfo.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return providerInfoList;
            }
            /**
             * The path goes as a plain string and the InstallOption with a presence marker,
             * followed by the calling uid. A null option is sent as a 0 marker.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public TagMessage installPackage(String packagePath, InstallOption option, int callingUid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                TagMessage tagMessage;
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(packagePath);
                    ParcelUtils.writeTypedObject(data, option, 0);
                    data.writeInt(callingUid);
                    this.mRemote.transact(Stub.TRANSACTION_installPackage, data, reply, 0);
                    reply.readException();
                    tagMessage = ParcelUtils.readTypedObject(reply, TagMessage.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return tagMessage;
            }
            /**
             * Package name and user id under code 21; nothing is decoded after readException.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public void clearApplicationData(String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeString(packageName);
                    data.writeInt(userId);
                    this.mRemote.transact(Stub.TRANSACTION_clearApplicationData, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            /**
             * Sends the requested size as a single int and waits for the exception header.
             */
            @Override  // com.elvero.ipc.IPackageManager
            public void freeStorage(int freeStorageSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    data.writeInt(freeStorageSize);
                    this.mRemote.transact(Stub.TRANSACTION_freeStorage, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    /**
     * Operations implemented by the Stub subclass. The transaction code for each is fixed by the
     * constants in Stub, not by the order of these declarations.
     */
    ResolveInfo resolveActivity(Intent intent, int flag, String resolvedType, int userId) throws RemoteException;
    ApplicationInfo getApplicationInfo(String packageName, int flag, int userId) throws RemoteException;
    PackageInfo getPackageInfo(String packageName, int flag, int userId) throws RemoteException;
    void setApplicationHidden(String packageName, int userId) throws RemoteException;
    ResolveInfo resolveService(Intent service, int flag, String resolvedType, int userId) throws RemoteException;
    ProviderInfo getProviderInfo(String authority, int flag, int userId) throws RemoteException;
    ResolveInfo resolveIntent(Intent intent, String resolvedType, int flag, int userId) throws RemoteException;
    void deletePackage(String packageName) throws RemoteException;
    ActivityInfo getActivityInfo(ComponentName componentName, int flag, int userId) throws RemoteException;
    /**
     * Overload of getProviderInfo that takes a ComponentName; on the wire it is distinct from the
     * authority form only by code 10.
     */
    ProviderInfo getProviderInfo(ComponentName name, int flag, int userId) throws RemoteException;
    ActivityInfo getReceiverInfo(ComponentName componentName, int flag, int userId) throws RemoteException;
    ServiceInfo getServiceInfo(ComponentName componentName, int flag, int userId) throws RemoteException;
    List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flag, String resolvedType, int userId) throws RemoteException;
    List<ResolveInfo> queryIntentActivities(Intent intent, int flag, String resolvedType, int userId) throws RemoteException;
    List<ResolveInfo> queryIntentServices(Intent service, int flag, int userId) throws RemoteException;
    void setPackageSuspended(String packageName, int userId) throws RemoteException;
    boolean isPackageAvailable(String packageName, int userId) throws RemoteException;
    List<ProviderInfo> queryContentProviders(String queryAuthority, int flag, int uid, int userId) throws RemoteException;
    List<CloneRecord> getPackageList(int userId) throws RemoteException;
    void clearApplicationData(String packageName, int userId) throws RemoteException;
    void freeStorage(int freeStorageSize) throws RemoteException;
    List<PackageInfo> getInstalledPackages(int flag, int userId) throws RemoteException;
    /**
     * Takes a calling uid rather than a user id, alongside the package path and the InstallOption.
     */
    TagMessage installPackage(String packagePath, InstallOption option, int callingUid) throws RemoteException;
    List<ApplicationInfo> getInstalledApplications(int flag, int userId) throws RemoteException;
    String[] getPackageNames(int userId, int callingUid) throws RemoteException;
    /**
     * Implementation whose query methods return null or false and whose void methods do nothing.
     * Its asBinder returns null, so it is not backed by any binder.
     */
    class DefaultImpl implements IPackageManager {
        @Override  // com.elvero.ipc.IPackageManager
        public ResolveInfo resolveActivity(Intent intent, int flag, String resolvedType, int userId) throws RemoteException {
            return null;
        }
        @Override  // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public ApplicationInfo getApplicationInfo(String packageName, int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public PackageInfo getPackageInfo(String packageName, int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public void setApplicationHidden(String packageName, int userId) throws RemoteException {
        }
        @Override  // com.elvero.ipc.IPackageManager
        public ResolveInfo resolveService(Intent service, int flag, String resolvedType, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public ProviderInfo getProviderInfo(String authority, int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public void deletePackage(String packageName) throws RemoteException {
        }
        @Override  // com.elvero.ipc.IPackageManager
        public ActivityInfo getActivityInfo(ComponentName componentName, int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public ProviderInfo getProviderInfo(ComponentName name, int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public ActivityInfo getReceiverInfo(ComponentName componentName, int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public ServiceInfo getServiceInfo(ComponentName componentName, int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flag, String resolvedType, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public List<ResolveInfo> queryIntentActivities(Intent intent, int flag, String resolvedType, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public List<ResolveInfo> queryIntentServices(Intent service, int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public void setPackageSuspended(String packageName, int userId) throws RemoteException {
        }
        /**
         * Reports false for every package and user id passed in.
         */
        @Override  // com.elvero.ipc.IPackageManager
        public boolean isPackageAvailable(String packageName, int userId) throws RemoteException {
            return false;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public List<ProviderInfo> queryContentProviders(String queryAuthority, int flag, int uid, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public List<CloneRecord> getPackageList(int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public void clearApplicationData(String packageName, int userId) throws RemoteException {
        }
        @Override  // com.elvero.ipc.IPackageManager
        public void freeStorage(int freeStorageSize) throws RemoteException {
        }
        @Override  // com.elvero.ipc.IPackageManager
        public List<PackageInfo> getInstalledPackages(int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public TagMessage installPackage(String packagePath, InstallOption option, int callingUid) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public List<ApplicationInfo> getInstalledApplications(int flag, int userId) throws RemoteException {
            return null;
        }
        @Override  // com.elvero.ipc.IPackageManager
        public String[] getPackageNames(int userId, int callingUid) throws RemoteException {
            return null;
        }
    }
    /**
     * Helpers for nullable Parcelables shared by Stub and Proxy. A single value is preceded by an
     * int marker, 1 for present and 0 for null; a list is preceded by its size, or -1 for null.
     * Reading without the marker would take it for the object's first field, so both sides must
     * use this scheme.
     */
    class ParcelUtils {
        /**
         * Any nonzero marker counts as present. For example, reading 0 returns null without
         * touching the creator, while reading 1 lets createFromParcel consume the object's fields
         * that follow.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            if(parcel.readInt() != 0) {
                T object = c.createFromParcel(parcel);
                return object;
            }
            return null;
        }
        /**
         * Example: a list of two items writes 2, then 1 and item one, then 1 and item two. An
         * empty list writes just 0, which the reader turns into an empty list rather than null.
         */
        private static <T extends Parcelable> void writeTypedList(Parcel parcel, List<T> val, int parcelableFlags) {
            if(val == null) {
                parcel.writeInt(-1);
                return;
            }
            int N = val.size();
            parcel.writeInt(N);
            int I = 0;
            while(I < N) {
                // Each element goes through writeTypedObject, so a null entry inside the list is
                // written as a 0 marker and the count still covers it.
                ParcelUtils.writeTypedObject(parcel, val.get(I), parcelableFlags);
                ++I;
            }
        }
        /**
         * The flags are passed to writeToParcel unchanged. Proxy passes 0 for arguments, and Stub
         * passes PARCELABLE_WRITE_RETURN_VALUE for results.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T val, int parcelableFlags) {
            if(val != null) {
                parcel.writeInt(1);
                val.writeToParcel(parcel, parcelableFlags);
                return;
            }
            parcel.writeInt(0);
        }
    }
}
