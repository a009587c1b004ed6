package com.elvero.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

  private static final String CLONE_A = "com.example.clone.a";
  private static final String CLONE_B = "com.example.clone.b";

  /**
   * Robolectric's shadow answers these NotificationManager calls itself; @Direct runs the
   * framework's own code, which (as on a device) goes to the INotificationManager binder.
   */
  @ForType(NotificationManager.class)
  interface FrameworkNotificationManager {
    @Direct
    void notify(String tag, int id, Notification notification);

    @Direct
    void cancel(String tag, int id);

    @Direct
    void createNotificationChannels(List<NotificationChannel> channels);

    @Direct
    List<NotificationChannel> getNotificationChannels();
  }

  private NotificationManager hostManager;

  @Before
  public void setUp() {
    // Robolectric's process has pid 0, which CallerVerifier takes for an unknown caller.
    ShadowProcess.setPid(4321);
    Application app = RuntimeEnvironment.getApplication();
    AndroidEnv.getInstance().attach(app, app::getPackageName);
    hostManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static Notification notification(String title) {
    return new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .build();
  }

  private List<Notification> posted() {
    return shadowOf(hostManager).getAllNotifications();
  }

  /** The job: a clone's notify / channel / cancel calls reach the virtual service and the host. */
  @Test
  public void cloneNotificationsGoThroughTheVirtualServiceToTheHost() {
    AndroidEnv.getInstance().start();
    AndroidEnv.setGuest(CLONE_A, 0);
    AndroidEnv.installHooks();
    FrameworkNotificationManager clone = reflector(FrameworkNotificationManager.class, hostManager);
    Notification n = notification("hello");

    clone.notify(null, 5, n);
    assertEquals(1, posted().size());
    assertSame(n, posted().get(0));

    clone.createNotificationChannels(
        Collections.singletonList(new NotificationChannel("news", "News", 3)));
    List<NotificationChannel> channels = clone.getNotificationChannels();
    assertEquals(1, channels.size());
    assertEquals("news", channels.get(0).getId());

    clone.cancel(null, 5);
    assertTrue(posted().isEmpty());
  }

  /** Equal (tag, id) from other clones or users are separate host notifications. */
  @Test
  public void sameIdFromAnotherUserOrCloneIsASeparateNotification() {
    VirtualNotificationService service = new VirtualNotificationService();
    Notification a0 = notification("a0");
    Notification a10 = notification("a10");
    Notification b0 = notification("b0");
    Notification a0Updated = notification("a0 updated");

    AndroidEnv.setGuest(CLONE_A, 0);
    service.enqueueNotificationWithTag(1, "t", a0, 0);
    AndroidEnv.setGuest(CLONE_A, 10);
    service.enqueueNotificationWithTag(1, "t", a10, 10);
    AndroidEnv.setGuest(CLONE_B, 0);
    service.enqueueNotificationWithTag(1, "t", b0, 0);
    assertEquals(3, posted().size());

    // The same clone, user, tag and id again updates its own notification.
    AndroidEnv.setGuest(CLONE_A, 0);
    service.enqueueNotificationWithTag(1, "t", a0Updated, 0);
    assertEquals(3, posted().size());
    assertTrue(posted().contains(a0Updated));

    // Cancelling one user's notification leaves the others; an unknown id cancels nothing.
    AndroidEnv.setGuest(CLONE_A, 10);
    service.cancelNotificationWithTag(1, "t", 10);
    service.cancelNotificationWithTag(2, "t", 10);
    assertEquals(2, posted().size());
    assertTrue(posted().containsAll(Arrays.asList(a0Updated, b0)));
  }

  /** Channels and groups belong to their package and user; deletes remove them. */
  @Test
  public void channelsAndGroupsAreKeptPerPackageAndUser() {
    VirtualNotificationService service = new VirtualNotificationService();
    NotificationChannel inGroup = new NotificationChannel("c1", "One", 3);
    inGroup.setGroup("g");
    NotificationChannel plain = new NotificationChannel("c2", "Two", 3);
    NotificationChannel other = new NotificationChannel("c1", "Other", 3);

    AndroidEnv.setGuest(CLONE_A, 0);
    service.createNotificationChannel(inGroup, 0);
    service.createNotificationChannel(plain, 0);
    service.createNotificationChannelGroup(new NotificationChannelGroup("g", "G"), 0);
    AndroidEnv.setGuest(CLONE_B, 0);
    service.createNotificationChannel(other, 0);

    assertEquals(Arrays.asList(inGroup, plain), service.getNotificationChannels(CLONE_A, 0));
    assertEquals(Collections.singletonList(other), service.getNotificationChannels(CLONE_B, 0));
    assertTrue(service.getNotificationChannels(CLONE_A, 10).isEmpty());
    assertEquals(1, service.getNotificationChannelGroups(CLONE_A, 0).size());
    assertTrue(service.getNotificationChannelGroups(CLONE_B, 0).isEmpty());
    // A lookup by id answers for the calling clone only.
    assertSame(other, service.getNotificationChannel("c1", 0));
    assertNull(service.getNotificationChannel("c2", 0));

    AndroidEnv.setGuest(CLONE_A, 0);
    assertSame(inGroup, service.getNotificationChannel("c1", 0));
    service.deleteNotificationChannel("c2", 0);
    assertNull(service.getNotificationChannel("c2", 0));
    assertEquals(Collections.singletonList(inGroup), service.getNotificationChannels(CLONE_A, 0));

    // Deleting a group deletes its channels with it, and nothing of another clone.
    service.deleteNotificationChannelGroup("g", 0);
    assertTrue(service.getNotificationChannelGroups(CLONE_A, 0).isEmpty());
    assertTrue(service.getNotificationChannels(CLONE_A, 0).isEmpty());
    assertEquals(Collections.singletonList(other), service.getNotificationChannels(CLONE_B, 0));
  }
}
