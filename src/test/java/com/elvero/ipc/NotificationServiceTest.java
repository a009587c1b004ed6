/*
 * Exercises the virtual notification service: a clone bound in its own pid posts and cancels
 * notifications and creates channels and groups, and the test checks what reaches the host. Before
 * each call a test sets the binder calling pid, because that pid is how the service tells which
 * clone is calling. setUp binds clone A at PID_A, and some tests also bind clone B at PID_B.
 * Notifications are read back from the host manager's shadow, and channels and groups from the
 * service's per-package, per-user queries. tearDown stops both sessions.
 */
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

  /**
   * Clone A is the package that testapp.apk installs, so this must equal InstallJobsTest.PKG for
   * setUp's bind to find it.
   */
  private static final String CLONE_A = InstallJobsTest.PKG;
  private static final String CLONE_B = "com.elvero.testapp2";
  /** The clones' own processes; this (host) process is 4321. */
  private static final int PID_A = 5001;
  private static final int PID_B = 5002;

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

  /**
   * The host's own NotificationManager; its shadow records every notification that reaches the
   * host, the host's own and the clones'.
   */
  private NotificationManager hostManager;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    InstallJobsTest.startEnv(app);
    hostManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // bindClone installs and launches clone A, binds it under PID_A and then restores the host
    // pid, so later calls come from the host unless a test sets the calling pid.
    SessionJobsTest.bindClone(app, "testapp.apk", CLONE_A, PID_A);
  }

  @After
  public void tearDown() {
    // Both clones are stopped even when a test never bound B, so no session from one test is left
    // for the next.
    AndroidEnv.getSessionManager().stopSession(CLONE_A, 0);
    AndroidEnv.getSessionManager().stopSession(CLONE_B, 0);
  }

  /** Clone B is bound after A, in a process of its own. */
  private static void bindCloneB() throws Exception {
    SessionJobsTest.bindClone(RuntimeEnvironment.getApplication(), "testapp2.apk", CLONE_B, PID_B);
  }

  private static Notification notification(String title) {
    // Every test notification uses channel "c" and the same icon, and only the title differs; the
    // assertions compare Notification instances, not titles.
    return new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .build();
  }

  private List<Notification> posted() {
    // Returns the shadow's current list, so each assertion calls it again after the calls it
    // checks.
    return shadowOf(hostManager).getAllNotifications();
  }

  /**
   * The job: a clone's notify / channel / cancel calls reach the virtual service and the host,
   * beside the host app's own notifications.
   */
  @Test
  public void cloneNotificationsGoThroughTheVirtualServiceToTheHost() {
    Notification own = notification("host");
    hostManager.notify(null, 1, own); // the host app's own, through Robolectric's shadow
    ShadowBinder.setCallingPid(PID_A); // the clone's calls cross a binder from its process
    FrameworkNotificationManager clone = reflector(FrameworkNotificationManager.class, hostManager);
    Notification n = notification("hello");
    Notification first = notification("first");

    // Clone id 1 equals the host's own id 1, yet three notifications are posted, so the clone's id
    // does not replace the host's notification.
    clone.notify(null, 11, n);
    clone.notify(null, 1, first);
    assertEquals(3, posted().size());
    assertTrue(posted().containsAll(Arrays.asList(own, n, first)));

    clone.createNotificationChannels(
        Collections.singletonList(new NotificationChannel("news", "News", 3)));
    // The list holds only what this clone created: the single "news" channel.
    List<NotificationChannel> channels = clone.getNotificationChannels();
    assertEquals(1, channels.size());
    assertEquals("news", channels.get(0).getId());

    // Cancelling the clone's id 1 leaves the host's id-1 notification, which is then the only one.
    clone.cancel(null, 11);
    clone.cancel(null, 1);
    assertEquals(Collections.singletonList(own), posted());
  }

  /** Equal (tag, id) from other clones or users are separate host notifications. */
  @Test
  public void sameIdFromAnotherUserOrCloneIsASeparateNotification() throws Exception {
    bindCloneB();
    VirtualNotificationService service = new VirtualNotificationService();
    Notification a0 = notification("a0");
    Notification a10 = notification("a10");
    Notification b0 = notification("b0");
    Notification a0Updated = notification("a0 updated");

    // The arguments are id, tag, notification and user; a0 and a10 differ only in user (0 and 10),
    // and b0 differs only in clone, so all three stay separate.
    ShadowBinder.setCallingPid(PID_A);
    service.enqueueNotificationWithTag(1, "t", a0, 0);
    service.enqueueNotificationWithTag(1, "t", a10, 10);
    ShadowBinder.setCallingPid(PID_B);
    service.enqueueNotificationWithTag(1, "t", b0, 0);
    assertEquals(3, posted().size());

    // The same clone, user, tag and id again updates its own notification.
    ShadowBinder.setCallingPid(PID_A);
    // The key matches a0's (clone A, user 0, tag "t", id 1), so the count stays 3 and a0Updated
    // takes a0's place.
    service.enqueueNotificationWithTag(1, "t", a0Updated, 0);
    assertEquals(3, posted().size());
    assertTrue(posted().contains(a0Updated));

    // Cancelling one user's notification leaves the others; an unknown id cancels nothing.
    service.cancelNotificationWithTag(1, "t", 10);
    // Id 2 was never posted, so nothing goes; only user 10's a10 was removed, which leaves 2.
    service.cancelNotificationWithTag(2, "t", 10);
    assertEquals(2, posted().size());
    assertTrue(posted().containsAll(Arrays.asList(a0Updated, b0)));
  }

  /** Channels and groups belong to the calling clone's package and user; deletes remove them. */
  @Test
  public void channelsAndGroupsAreKeptPerPackageAndUser() throws Exception {
    bindCloneB();
    VirtualNotificationService service = new VirtualNotificationService();
    NotificationChannel inGroup = new NotificationChannel("c1", "One", 3);
    inGroup.setGroup("g");
    NotificationChannel plain = new NotificationChannel("c2", "Two", 3);
    // other reuses the id c1 under clone B, and the per-package keys must keep it apart from A's
    // c1.
    NotificationChannel other = new NotificationChannel("c1", "Other", 3);

    ShadowBinder.setCallingPid(PID_A);
    service.createNotificationChannel(inGroup, 0);
    service.createNotificationChannel(plain, 0);
    service.createNotificationChannelGroup(new NotificationChannelGroup("g", "G"), 0);
    ShadowBinder.setCallingPid(PID_B);
    service.createNotificationChannel(other, 0);

    // List equality also fixes the order: A's channels come back in creation order, while user 10
    // of the same package has none.
    assertEquals(Arrays.asList(inGroup, plain), service.getNotificationChannels(CLONE_A, 0));
    assertEquals(Collections.singletonList(other), service.getNotificationChannels(CLONE_B, 0));
    assertTrue(service.getNotificationChannels(CLONE_A, 10).isEmpty());
    assertEquals(1, service.getNotificationChannelGroups(CLONE_A, 0).size());
    assertTrue(service.getNotificationChannelGroups(CLONE_B, 0).isEmpty());
    // A lookup by id answers for the calling clone only.
    assertSame(other, service.getNotificationChannel("c1", 0));
    // c2 exists only for clone A, so a lookup while B is calling finds nothing.
    assertNull(service.getNotificationChannel("c2", 0));

    ShadowBinder.setCallingPid(PID_A);
    assertSame(inGroup, service.getNotificationChannel("c1", 0));
    // The delete applies to the calling clone A, which leaves inGroup.
    service.deleteNotificationChannel("c2", 0);
    assertNull(service.getNotificationChannel("c2", 0));
    assertEquals(Collections.singletonList(inGroup), service.getNotificationChannels(CLONE_A, 0));

    // Deleting a group deletes its channels with it, and nothing of another clone.
    service.deleteNotificationChannelGroup("g", 0);
    assertTrue(service.getNotificationChannelGroups(CLONE_A, 0).isEmpty());
    // inGroup belonged to group g, so the group delete removed it as well; B's c1 remains although
    // it shares the id.
    assertTrue(service.getNotificationChannels(CLONE_A, 0).isEmpty());
    assertEquals(Collections.singletonList(other), service.getNotificationChannels(CLONE_B, 0));
  }
}
