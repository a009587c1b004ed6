/*
 * Replaces the process's notification manager binder with a proxy and answers intercepted
 * notification and channel calls from a local backend instead of the system service. The
 * constructor and createService read the current service from the notification manager singleton.
 * installService writes the proxy back into that singleton and registers it by name. Every call
 * first has its first package argument rewritten in invoke. Each nested hook is tied by its
 * annotation to one method name, reads its values at fixed argument positions and forwards them to
 * NotificationBackend; the hooks that change state return 0 rather than reaching the real service.
 */
package com.elvero.ipc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;

import java.lang.reflect.Method;
import java.util.List;

public class NotificationManagerHook extends BaseHook {
    public static final String DESCRIPTOR = StringDecryptor.decrypt("", "");

    public NotificationManagerHook() {
        // Hands the base hook the binder of whatever service the singleton holds at construction
        // time.
        super(NotificationManagerSingleton.get().getService().asBinder());
    }

    @Override
    protected Object createService() {
        return NotificationManagerSingleton.get().getService();
    }

    @Override
    protected void installService(Object proxy, Object service) {
        // Stores the value of getProxy, not the proxy argument, into the singleton's service
        // field, then registers it under a name through addService.
        NotificationManagerSingleton.get()._set_sService(getProxy());
        this.addService(StringDecryptor.decrypt("", ""));
    }

    @Override
    public boolean isChanged() {
        // Always false, so this hook never reports that its installed proxy was replaced.
        return false;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Applies ArgumentRewriter.replaceFirstPackage to the argument array for every method,
        // hooked or not, before the base class handles the call.
        ArgumentRewriter.replaceFirstPackage(args);
        return super.invoke(proxy, method, args);
    }

    @HookedMethod(value = "enqueueNotificationWithTag")
    public static class EnqueueNotificationWithTagHook extends MethodHook {
        @Override
        protected Object dispatch(Object obj, Method mth, Object[] args) throws Throwable {
            // The tag is read at index 2 and the id at index 3. The notification is found by its
            // type rather than by position.
            String tag = (String)args[this.getTagIndex()];
            int id = (Integer)args[this.getIdIndex()];
            Notification notification = ArgumentRewriter.findFirst(args, Notification.class);
            NotificationBackend.get().enqueueNotification(id, tag, notification);
            // Returns 0 without calling the real service, so the notification reaches only
            // NotificationBackend.
            return 0;
        }

        /**
         * getIdIndex is derived from this value, so overriding it in a subclass shifts both
         * positions together.
         */
        public int getTagIndex() {
            return 2;
        }

        public int getIdIndex() {
            return this.getTagIndex() + 1;
        }
    }

    @HookedMethod(value = "cancelNotificationWithTag")
    public static class CancelNotificationWithTagHook extends MethodHook {
        @Override
        protected Object dispatch(Object obj, Method mth, Object[] args) throws Throwable {
            // Indices come from the version check below: on R or later the tag is at 2 and the id
            // at 3; before that they are at 1 and 2.
            String tag = (String)args[this.getTagIndex()];
            int id = (Integer)args[this.getIdIndex()];
            NotificationBackend.get().cancelNotification(id, tag);
            return 0;
        }

        public int getTagIndex() {
            if (BuildVersionCheck.isAtLeastR()) {
                return 2;
            }
            return 1;
        }

        public int getIdIndex() {
            return this.getTagIndex() + 1;
        }
    }

    @HookedMethod(value = "createNotificationChannels")
    public static class CreateNotificationChannelsHook extends MethodHook {
        @Override
        protected Object dispatch(Object obj, Method mth, Object[] args) throws Throwable {
            // The channels arrive as a parceled list in args[1]. If the inner list is null, the
            // hook returns 0 without touching the backend.
            List channels = ParceledListAccessor.get(args[1]).getList();
            if (channels == null) {
                return 0;
            }
            // Each element is cast to NotificationChannel and created in the backend one at a
            // time, in list order.
            for (Object o : channels) {
                NotificationBackend.get().createNotificationChannel((NotificationChannel) o);
            }
            return 0;
        }
    }

    @HookedMethod(value = "deleteNotificationChannel")
    public static class DeleteNotificationChannelHook extends MethodHook {
        @Override
        protected Object dispatch(Object obj, Method mth, Object[] args) throws Throwable {
            String channelId = (String)args[1];
            NotificationBackend.get().deleteNotificationChannel(channelId);
            return 0;
        }
    }

    @HookedMethod(value = "createNotificationChannelGroups")
    public static class CreateNotificationChannelGroupsHook extends MethodHook {
        @Override
        protected Object dispatch(Object obj, Method mth, Object[] args) throws Throwable {
            // Same shape as the channel hook, but each element of the parceled list in args[1] is
            // passed on as a NotificationChannelGroup.
            List channelGroups = ParceledListAccessor.get(args[1]).getList();
            for (Object g : channelGroups) {
                NotificationBackend.get().createNotificationChannelGroup((NotificationChannelGroup) g);
            }
            return 0;
        }
    }

    @HookedMethod(value = "deleteNotificationChannelGroup")
    public static class DeleteNotificationChannelGroupHook extends MethodHook {
        @Override
        protected Object dispatch(Object obj, Method mth, Object[] args) throws Throwable {
            // The group id is taken from args[1] and deleted in the backend; 0 is returned
            // whatever the backend does.
            NotificationBackend.get().deleteNotificationChannelGroup((String)args[1]);
            return 0;
        }
    }

    @HookedMethod(value = "getNotificationChannels")
    public static class GetNotificationChannelsHook extends MethodHook {
        @Override
        protected Object dispatch(Object obj, Method mth, Object[] args) throws Throwable {
            // Ignores the caller's arguments and answers with the backend's channels for the
            // package from AndroidEnv.getAppPackageName, wrapped by ListCompat.
            return ListCompat.wrap(NotificationBackend.get().getNotificationChannels(AndroidEnv.getAppPackageName()));
        }
    }

    @HookedMethod(value = "getNotificationChannelGroups")
    public static class GetNotificationChannelGroupsHook extends MethodHook {
        @Override
        protected Object dispatch(Object obj, Method mth, Object[] args) throws Throwable {
            // Like the channel query, this ignores the arguments and wraps the backend's groups
            // for the same package.
            return ListCompat.wrap(NotificationBackend.get().getNotificationChannelGroups(AndroidEnv.getAppPackageName()));
        }
    }

    @HookedMethod(value = "getNotificationChannel")
    public static class GetNotificationChannelHook extends MethodHook {
        @Override
        protected Object dispatch(Object obj, Method mth, Object[] args) throws Throwable {
            // The channel id is read from the last argument, so the lookup does not depend on how
            // many parameters come before it.
            String channelId = (String)args[args.length - 1];
            return NotificationBackend.get().getNotificationChannel(channelId);
        }
    }
}
