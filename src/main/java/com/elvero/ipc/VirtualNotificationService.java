package com.elvero.ipc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The virtual notification service: keeps the clones' channels and groups per package and user,
 * and posts the clones' notifications through the host's NotificationManager, each (package,
 * user, tag, id) under a host id of its own so that clones with equal ids stay apart.
 * The calling clone is the guest bound in this process ({@link AndroidEnv#getAppPackageName}).
 */
public class VirtualNotificationService extends NotificationManagerInterface.NotificationManagerStub {

    private final Map<List<Object>, Integer> hostIds = new HashMap<>();
    private final Map<List<Object>, Map<String, NotificationChannel>> channels = new HashMap<>();
    private final Map<List<Object>, Map<String, NotificationChannelGroup>> groups = new HashMap<>();
    private int nextHostId = 1;

    private static NotificationManager hostManager() {
        return (NotificationManager) AndroidEnv.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Object> owner(String pkg, int userId) {
        return Arrays.<Object>asList(pkg, userId);
    }

    private static List<Object> callerOwner(int userId) {
        return owner(AndroidEnv.getAppPackageName(), userId);
    }

    private static <V> Map<String, V> of(Map<List<Object>, Map<String, V>> map, List<Object> owner) {
        return map.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    private static <V> Map<String, V> in(Map<List<Object>, Map<String, V>> map, List<Object> owner) {
        Map<String, V> values = map.get(owner);
        return values != null ? values : Collections.<String, V>emptyMap();
    }

    @Override
    public synchronized void enqueueNotificationWithTag(int id, String tag, Notification notification, int userId) {
        List<Object> key = Arrays.<Object>asList(AndroidEnv.getAppPackageName(), userId, tag, id);
        Integer hostId = hostIds.get(key);
        if (hostId == null) {
            hostId = nextHostId++;
            hostIds.put(key, hostId);
        }
        hostManager().notify(tag, hostId, notification);
    }

    @Override
    public synchronized void cancelNotificationWithTag(int id, String tag, int userId) {
        Integer hostId = hostIds.remove(Arrays.<Object>asList(AndroidEnv.getAppPackageName(), userId, tag, id));
        if (hostId != null) {
            hostManager().cancel(tag, hostId);
        }
    }

    @Override
    public synchronized void createNotificationChannel(NotificationChannel channel, int userId) {
        of(channels, callerOwner(userId)).put(channel.getId(), channel);
    }

    @Override
    public synchronized void createNotificationChannelGroup(NotificationChannelGroup group, int userId) {
        of(groups, callerOwner(userId)).put(group.getId(), group);
    }

    @Override
    public synchronized List<NotificationChannel> getNotificationChannels(String pkg, int userId) {
        return new ArrayList<>(in(channels, owner(pkg, userId)).values());
    }

    /** The group id travels in the slot named pkg; the group's channels go with it. */
    @Override
    public synchronized void deleteNotificationChannelGroup(String pkg, int userId) {
        List<Object> owner = callerOwner(userId);
        in(groups, owner).remove(pkg);
        in(channels, owner).values().removeIf(channel -> pkg.equals(channel.getGroup()));
    }

    @Override
    public synchronized List<NotificationChannelGroup> getNotificationChannelGroups(String pkg, int userId) {
        return new ArrayList<>(in(groups, owner(pkg, userId)).values());
    }

    /** The channel id travels in the slot named pkg. */
    @Override
    public synchronized NotificationChannel getNotificationChannel(String pkg, int userId) {
        return in(channels, callerOwner(userId)).get(pkg);
    }

    /** The channel id travels in the slot named pkg. */
    @Override
    public synchronized void deleteNotificationChannel(String pkg, int userId) {
        in(channels, callerOwner(userId)).remove(pkg);
    }
}
