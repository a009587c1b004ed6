/*
 * Defines a binder interface for notification and channel calls, with two sides. The Stub unpacks
 * incoming transactions and calls its own abstract methods; the Proxy packs the same calls into
 * parcels and sends them to a remote binder. Both sides use the transaction codes at the end of
 * the Stub and must write and read each call's fields in the same order; for example,
 * enqueueNotificationWithTag travels as id, tag, a presence-flagged Notification, then userId.
 * asInterface chooses between a local object and a new Proxy. NotificationManagerDefaults makes
 * every method a no-op, and ParcelUtils holds the null-aware parcel helpers both sides share.
 */
package com.elvero.ipc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method ends with an int user id, which both Stub and Proxy carry as the last field of the
 * parcel.
 */
public interface NotificationManagerInterface extends IInterface
{
    /**
     * Interface token resolved when the interface initialises. The Stub and Proxy resolve it again
     * through the same call at each use instead of reading this field.
     */
    String DESCRIPTOR = StringDecryptor.decrypt("", "");

    /** Local-side IPC implementation stub class. */
    public static abstract class NotificationManagerStub extends Binder implements NotificationManagerInterface
    {
        /**
         * Registers this object as the local implementation for the token, which is what lets
         * queryLocalInterface in asInterface return it directly within the same process.
         */
        public NotificationManagerStub()
        {
            attachInterface(this, StringDecryptor.decrypt("", ""));
        }

        /**
         * Returns null for a null binder. It returns the binder's own local object when that is of
         * this type, and otherwise a new Proxy that sends every call through transact. A remote
         * binder gets a new Proxy on each call.
         */
        public static NotificationManagerInterface asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(StringDecryptor.decrypt("", ""));
            // A local object of some other type fails the instanceof test and is wrapped in a
            // Proxy like a remote binder.
            if (((iin != null)) && ((iin instanceof NotificationManagerInterface)))
            {
                return (NotificationManagerInterface) iin;
            }
            return new NotificationManagerProxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            // The Stub is itself the Binder, so it returns this.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            final String DESCRIPTOR = StringDecryptor.decrypt("", "");
            // The token is checked only for codes in the user call range, so INTERFACE_TRANSACTION
            // and other system codes are handled without it. enforceInterface throws if the caller
            // wrote a different token.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers a descriptor query by writing the token itself as the reply.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Reads the channel id, then the user id, matching the Proxy's write order. The
                // result is written with a presence flag, so a null channel arrives at the client
                // as null.
                case TRANSACTION_getNotificationChannel: {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    NotificationChannel _result = getNotificationChannel(_arg0, _arg1);
                    reply.writeNoException();
                    ParcelUtils.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // The list goes out as its size, or -1 when null, followed by one flagged entry
                // per element. This is the form the Proxy reads back with createTypedArrayList.
                case TRANSACTION_getNotificationChannels: {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    List<NotificationChannel> _result = this.getNotificationChannels(_arg0, _arg1);
                    reply.writeNoException();
                    ParcelUtils.writeParcelableList(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // Same layout as the channel list: package and user id in, a count-prefixed list
                // of flagged groups out.
                case TRANSACTION_getNotificationChannelGroups: {
                    String _arg0  = data.readString();
                    int _arg1 = data.readInt();
                    List<NotificationChannelGroup> _result = this.getNotificationChannelGroups(_arg0, _arg1);
                    reply.writeNoException();
                    ParcelUtils.writeParcelableList(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                // A zero presence flag makes the channel argument null, and the null is passed on
                // to createNotificationChannel unchanged.
                case TRANSACTION_createNotificationChannel: {
                    NotificationChannel arg0 = ParcelUtils.readParcelable(data, NotificationChannel.CREATOR);
                    int arg1 = data.readInt();
                    createNotificationChannel(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                // Void calls write only the no-exception marker, which the Proxy's readException
                // consumes.
                case TRANSACTION_deleteNotificationChannel: {
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    deleteNotificationChannel(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Like channel creation, the group is read behind a presence flag, so a null group
                // can reach the implementation.
                case TRANSACTION_createNotificationChannelGroup: {
                    NotificationChannelGroup _arg0 = ParcelUtils.readParcelable(data, NotificationChannelGroup.CREATOR);
                    int _arg1 = data.readInt();
                    createNotificationChannelGroup(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteNotificationChannelGroup: {
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    deleteNotificationChannelGroup(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Fields arrive as id, tag, flagged Notification, then userId. Changing the order
                // on either side would misread every field after the change.
                case TRANSACTION_enqueueNotificationWithTag: {
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    Notification _arg2 = ParcelUtils.readParcelable(data, Notification.CREATOR);
                    int _arg3 = data.readInt();
                    this.enqueueNotificationWithTag(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                // Cancel carries id, tag and userId with no notification, read in the order the
                // Proxy writes them.
                case TRANSACTION_cancelNotificationWithTag: {
                    int _arg0;
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.cancelNotificationWithTag(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Any code not matched above falls through to the Binder base class's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface. Each method obtains a request parcel and a reply parcel,
         * writes the token and arguments, and calls transact with flags 0 so it waits for the
         * reply. It then rethrows any exception the far side wrote, and in finally recycles both
         * parcels even when transact or readException throws.
         */
        private static class NotificationManagerProxy implements NotificationManagerInterface {
            @Override
            public void createNotificationChannel(NotificationChannel channel, int userId) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Writing the token first is what the Stub's enforceInterface checks before
                    // reading any argument.
                    _data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    ParcelUtils.writeParcelable(_data, channel, 0);
                    _data.writeInt(userId);
                    // The code must be the same constant the Stub switches on; a mismatch routes
                    // the parcel to another method's reader.
                    mRemote.transact(TRANSACTION_createNotificationChannel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * The remote binder every call is sent through; only the constructor assigns it.
             */
            private IBinder mRemote;

            NotificationManagerProxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the wrapped remote binder, not this, so asInterface applied to it again
                // yields another Proxy for the same binder.
                return mRemote;
            }

            @Override
            public List<NotificationChannel> getNotificationChannels(String pkg, int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<NotificationChannel> _result;
                try {
                    _data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    _data.writeString(pkg);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getNotificationChannels, _data, _reply, 0);
                    _reply.readException();
                    // Reads the count-prefixed list the Stub wrote; a count of -1 gives a null
                    // list.
                    _result = _reply.createTypedArrayList(NotificationChannel.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Not declared by the interface; it returns the same token each call writes.
             */
            public String getInterfaceDescriptor()
            {
                return StringDecryptor.decrypt("", "");
            }

            @Override
            public void deleteNotificationChannelGroup(String groupId, int userId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    _data.writeString(groupId);
                    _data.writeInt(userId);
                    // Only the group id and user id travel. The reply carries nothing but the
                    // exception marker.
                    mRemote.transact(TRANSACTION_deleteNotificationChannelGroup, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<NotificationChannelGroup> getNotificationChannelGroups(String pkg, int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<NotificationChannelGroup> _result;
                try {
                    _data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    _data.writeString(pkg);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getNotificationChannelGroups, _data, _reply, 0);
                    _reply.readException();
                    // Builds each group from its flagged entry in the same count-prefixed layout
                    // as the channel list.
                    _result = _reply.createTypedArrayList(NotificationChannelGroup.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public NotificationChannel getNotificationChannel(String channelId, int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                NotificationChannel _result;
                try {
                    _data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    _data.writeString(channelId);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getNotificationChannel, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag first, so a null channel written by the Stub comes
                    // back as null instead of a partly read object.
                    _result = ParcelUtils.readParcelable(_reply, NotificationChannel.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void deleteNotificationChannel(String channelId, int userId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    _data.writeString(channelId);
                    _data.writeInt(userId);
                    // Sends the channel id and user id in the order the Stub's delete case reads
                    // them.
                    mRemote.transact(TRANSACTION_deleteNotificationChannel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void createNotificationChannelGroup(android.app.NotificationChannelGroup group, int userId) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    // The group is preceded by a presence flag, so a null group can be sent and is
                    // read back as null.
                    ParcelUtils.writeParcelable(_data, group, 0);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_createNotificationChannelGroup, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void enqueueNotificationWithTag(int id, String tag, Notification notification, int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    _data.writeInt(id);
                    _data.writeString(tag);
                    // The notification is flagged for presence between the tag and the user id,
                    // matching the Stub's read sequence.
                    ParcelUtils.writeParcelable(_data, notification, 0);
                    _data.writeInt(userId);
                    mRemote.transact(TRANSACTION_enqueueNotificationWithTag, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelNotificationWithTag(int id, String tag, int userId)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(StringDecryptor.decrypt("", ""));
                    _data.writeInt(id);
                    _data.writeString(tag);
                    _data.writeInt(userId);
                    // No reply value is read after the exception check; cancel returns nothing.
                    mRemote.transact(TRANSACTION_cancelNotificationWithTag, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are assigned in sequence from FIRST_CALL_TRANSACTION. getNotificationChannel is
         * FIRST_CALL_TRANSACTION plus 0 and cancelNotificationWithTag is plus 8. Inserting or
         * reordering a constant shifts every later code, and both sides must be built with the
         * same list.
         */
        static final int TRANSACTION_getNotificationChannel = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getNotificationChannels = TRANSACTION_getNotificationChannel + 1;
        static final int TRANSACTION_getNotificationChannelGroups = TRANSACTION_getNotificationChannels + 1;
        static final int TRANSACTION_createNotificationChannel = TRANSACTION_getNotificationChannelGroups + 1;
        static final int TRANSACTION_deleteNotificationChannel = TRANSACTION_createNotificationChannel + 1;
        static final int TRANSACTION_createNotificationChannelGroup = TRANSACTION_deleteNotificationChannel + 1;
        static final int TRANSACTION_deleteNotificationChannelGroup = TRANSACTION_createNotificationChannelGroup + 1;
        static final int TRANSACTION_enqueueNotificationWithTag = TRANSACTION_deleteNotificationChannelGroup + 1;
        static final int TRANSACTION_cancelNotificationWithTag = TRANSACTION_enqueueNotificationWithTag + 1;
    }

    void cancelNotificationWithTag(int id, String tag, int userId) throws RemoteException;

    void enqueueNotificationWithTag(int id, String tag, Notification notification, int userId) throws RemoteException;

    void createNotificationChannel(NotificationChannel channel, int userId) throws RemoteException;

    void createNotificationChannelGroup(NotificationChannelGroup group, int userId) throws RemoteException;

    List<NotificationChannel> getNotificationChannels(String pkg, int userId) throws RemoteException;

    void deleteNotificationChannelGroup(String groupId, int userId) throws RemoteException;

    List<NotificationChannelGroup> getNotificationChannelGroups(String pkg, int userId) throws RemoteException;

    NotificationChannel getNotificationChannel(String channelId, int userId) throws RemoteException;

    void deleteNotificationChannel(String channelId, int userId) throws RemoteException;

    /**
     * Implementation that makes no transact: every void method does nothing, every query returns
     * null and asBinder is null.
     */
    static class NotificationManagerDefaults implements NotificationManagerInterface {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void createNotificationChannel(android.app.NotificationChannel channel, int userId) throws android.os.RemoteException
        {
        }

        @Override
        public java.util.List<android.app.NotificationChannel> getNotificationChannels(String pkg, int userId) throws android.os.RemoteException
        {
            return null;
        }

        @Override
        public void deleteNotificationChannelGroup(String groupId, int userId) throws android.os.RemoteException
        {
        }

        @Override
        public java.util.List<android.app.NotificationChannelGroup> getNotificationChannelGroups(String pkg, int userId) throws android.os.RemoteException
        {
            return null;
        }

        @Override
        public android.app.NotificationChannel getNotificationChannel(String channelId, int userId) throws android.os.RemoteException
        {
            return null;
        }

        @Override
        public void deleteNotificationChannel(String channelId, int userId) throws android.os.RemoteException
        {
        }

        @Override
        public void createNotificationChannelGroup(android.app.NotificationChannelGroup group, int userId) throws android.os.RemoteException
        {
        }

        @Override
        public void enqueueNotificationWithTag(int id, String tag, android.app.Notification notification, int userId) throws android.os.RemoteException
        {
        }

        @Override
        public void cancelNotificationWithTag(int id, String tag, int userId) throws android.os.RemoteException
        {
        }
    }

    /**
     * Null-aware helpers: each object is prefixed with an int flag, 1 for present and 0 for
     * absent, and each list with its size or -1.
     */
    static class ParcelUtils {
        private static <T extends Parcelable> void writeParcelable(Parcel dest, T value, int parcelableFlags) {
            // A present value writes 1 followed by the object's own fields; a null writes only 0,
            // so the reader must check the flag before creating anything.
            if (value != null) {
                dest.writeInt(1);
                value.writeToParcel(dest, parcelableFlags);
            } else {
                dest.writeInt(0);
            }
        }

        private static <T extends Parcelable> void writeParcelableList(Parcel dest, List<T> list,
                int parcelableFlags) {
            if (list == null) {
                dest.writeInt(-1);
                return;
            }
            // Example: a two-element list whose second entry is null writes 2, then 1 and the
            // first element's fields, then 0.
            final int N = list.size();
            dest.writeInt(N);
            for (int i=0; i<N; i++) {
                writeParcelable(dest, list.get(i), parcelableFlags);
            }
        }

        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            int present = parcel.readInt();
            // Any nonzero flag counts as present, and the creator then reads the object from the
            // current parcel position.
            if (present != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
