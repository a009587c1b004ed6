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
 * and posts the clones' notifications through the host's NotificationManager, each under a tag
 * made of its (package, user, tag), so that neither clones with equal ids nor the host app's own
 * notifications (the host's tags are its own) take each other's place.
 * The calling clone is the caller of the binder call ({@link CallerVerifier#currentCaller}).
 */
public class VirtualNotificationService extends NotificationManagerInterface.NotificationManagerStub {

    private final Map<List<Object>, Map<String, NotificationChannel>> channels = new HashMap<>();
    private final Map<List<Object>, Map<String, NotificationChannelGroup>> groups = new HashMap<>();

    private static NotificationManager hostManager() {
        return (NotificationManager) AndroidEnv.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Object> owner(String pkg, int userId) {
        return Arrays.<Object>asList(pkg, userId);
    }

    private static List<Object> callerOwner(int userId) {
        return owner(CallerVerifier.currentCaller().packageName, userId);
    }

    /** The host tag of a clone's notification: its owner (package, user) and its tag, one string. */
    private static String hostTag(int userId, String tag) {
        return Arrays.<Object>asList(callerOwner(userId), tag).toString();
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
        hostManager().notify(hostTag(userId, tag), id, notification);
    }

    @Override
    public synchronized void cancelNotificationWithTag(int id, String tag, int userId) {
        hostManager().cancel(hostTag(userId, tag), id);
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

    /** The group's channels go with it. */
    @Override
    public synchronized void deleteNotificationChannelGroup(String groupId, int userId) {
        List<Object> owner = callerOwner(userId);
        in(groups, owner).remove(groupId);
        in(channels, owner).values().removeIf(channel -> groupId.equals(channel.getGroup()));
    }

    @Override
    public synchronized List<NotificationChannelGroup> getNotificationChannelGroups(String pkg, int userId) {
        return new ArrayList<>(in(groups, owner(pkg, userId)).values());
    }

    @Override
    public synchronized NotificationChannel getNotificationChannel(String channelId, int userId) {
        return in(channels, callerOwner(userId)).get(channelId);
    }

    @Override
    public synchronized void deleteNotificationChannel(String channelId, int userId) {
        in(channels, callerOwner(userId)).remove(channelId);
    }
}
