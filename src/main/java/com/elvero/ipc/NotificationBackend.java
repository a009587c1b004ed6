/*
 * Forwards a clone's notification and channel calls to the virtual notification service, adding
 * the current guest user id from AndroidEnv to each. Every method fetches the service through
 * service() and skips the call when there is none. RemoteException is logged and swallowed: void
 * calls become no-ops, list queries return an empty list and single lookups return null. Callers
 * therefore cannot tell a failure from an empty answer. The single shared instance keeps the
 * cached binder across calls.
 */
package com.elvero.ipc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Collections;
import java.util.List;

/**
 * Client of the virtual notification service: the clone's notification calls (routed here by
 * {@link NotificationManagerHook}) go to {@link NotificationManagerInterface} with the current
 * guest user added.
 */
public class NotificationBackend extends RemoteServiceClient<NotificationManagerInterface> {

    /**
     * One client per process, so the binder cached in RemoteServiceClient is shared by every
     * caller.
     */
    private static final NotificationBackend instance = new NotificationBackend();

    public static NotificationBackend get() {
        return instance;
    }

    @Override
    protected NotificationManagerInterface asInterface(IBinder binder) {
        // Turns the raw binder from the command provider into the typed interface;
        // RemoteServiceClient.connect calls it.
        return NotificationManagerInterface.NotificationManagerStub.asInterface(binder);
    }

    @Override
    protected String getServiceName() {
        // Together with the interface type, this name forms the key that CommandProviderBase looks
        // up.
        return StringDecryptor.decrypt("", "");
    }

    private NotificationManagerInterface service() {
        // getService already connects when nothing is cached; if that fails, connect is tried once
        // more here. A call with no service available therefore costs up to two provider round
        // trips.
        NotificationManagerInterface service = getService();
        if (service == null) {
            connect();
            service = getService();
        }
        return service;
    }

    public void enqueueNotification(int id, String tag, Notification notification) {
        try {
            NotificationManagerInterface service = service();
            if (service != null) {
                // The user id is read from AndroidEnv at call time, not taken from the
                // notification.
                service.enqueueNotificationWithTag(id, tag, notification, AndroidEnv.getUserId());
            }
        } catch (RemoteException e) {
            // A failed post is only logged; it is not retried.
            ErrorReporter.error(e);
        }
    }

    public void cancelNotification(int id, String tag) {
        try {
            NotificationManagerInterface service = service();
            if (service != null) {
                service.cancelNotificationWithTag(id, tag, AndroidEnv.getUserId());
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
    }

    public void createNotificationChannel(NotificationChannel channel) {
        try {
            NotificationManagerInterface service = service();
            if (service != null) {
                service.createNotificationChannel(channel, AndroidEnv.getUserId());
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
    }

    public void deleteNotificationChannel(String channelId) {
        try {
            NotificationManagerInterface service = service();
            if (service != null) {
                service.deleteNotificationChannel(channelId, AndroidEnv.getUserId());
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
    }

    public void createNotificationChannelGroup(NotificationChannelGroup group) {
        try {
            NotificationManagerInterface service = service();
            if (service != null) {
                service.createNotificationChannelGroup(group, AndroidEnv.getUserId());
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
    }

    public void deleteNotificationChannelGroup(String groupId) {
        try {
            NotificationManagerInterface service = service();
            if (service != null) {
                service.deleteNotificationChannelGroup(groupId, AndroidEnv.getUserId());
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
    }

    public List<NotificationChannel> getNotificationChannels(String pkg) {
        try {
            NotificationManagerInterface service = service();
            if (service != null) {
                return service.getNotificationChannels(pkg, AndroidEnv.getUserId());
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
        // Reached both when there is no service and after a RemoteException; the list is an
        // immutable empty list.
        return Collections.emptyList();
    }

    public List<NotificationChannelGroup> getNotificationChannelGroups(String pkg) {
        try {
            NotificationManagerInterface service = service();
            if (service != null) {
                return service.getNotificationChannelGroups(pkg, AndroidEnv.getUserId());
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
        return Collections.emptyList();
    }

    public NotificationChannel getNotificationChannel(String channelId) {
        try {
            NotificationManagerInterface service = service();
            if (service != null) {
                return service.getNotificationChannel(channelId, AndroidEnv.getUserId());
            }
        } catch (RemoteException e) {
            ErrorReporter.error(e);
        }
        // Null covers an absent channel, a missing service and a failed call alike.
        return null;
    }
}
