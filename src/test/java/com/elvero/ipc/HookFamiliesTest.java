package com.elvero.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.IAccountManager;
import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ParceledListSlice;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.VirtualDisplayConfig;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** Each hook, installed, takes the framework's place and routes the clone's calls. */
@RunWith(RobolectricTestRunner.class)
public class HookFamiliesTest {

  private static final String CLONE = "com.example.clone";
  /** The account service's name, as the hook spells it. */
  private static final String ACCOUNT_SERVICE = StringDecoder.decode("", "");

  private Application app;
  private Object savedNotificationService;
  private Object savedDm;

  @Before
  public void setUp() {
    ShadowProcess.setPid(4321);   // pid 0 is an unknown caller to CallerVerifier
    app = RuntimeEnvironment.getApplication();
    AndroidEnv.getInstance().attach(app, null);
    AndroidEnv.getInstance().start();
    AndroidEnv.setGuest(CLONE, 0);
    savedNotificationService = NotificationManager.getService();
    savedDm = display().mDm();
  }

  @After
  public void tearDown() {
    NotificationManagerSingleton.get()._set_sService(savedNotificationService);
    display()._set_mDm(savedDm);
    Map<?, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
    services.remove(ACCOUNT_SERVICE);
  }

  private static DisplayManagerHolder display() {
    return DisplayManagerHolder.get(DisplayManagerGlobal.getInstance());
  }

  private static boolean logged(String tag, String message) {
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> message.equals(item.msg));
  }

  @Test
  public void installHooksPutsEachHookInPlaceOrSaysWhyNot() {
    AndroidEnv.installHooks();
    INotificationManager service = NotificationManager.getService();
    assertNotSame(savedNotificationService, service);
    assertTrue(Proxy.getInvocationHandler(service) instanceof NotificationManagerHook);
    assertTrue(Proxy.getInvocationHandler(display().mDm()) instanceof VirtualDisplayHook);
    // No account service is registered under the hidden name here; the wrapper is disabled.
    assertTrue(logged("AccountManagerStub", "no original service, not installed"));
    assertTrue(logged("CachedServiceWrapper", "disabled, not installed"));
  }

  @Test
  public void notificationCallsThroughTheFrameworkServiceReachTheBackend() throws Exception {
    NotificationManagerHook hook = new NotificationManagerHook();
    assertTrue(hook.install());
    INotificationManager service = NotificationManager.getService();
    assertSame(hook.getProxy(), service);
    assertFalse(hook.isChanged());

    Notification n = new Notification.Builder(app, "c")
        .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("hi").build();
    service.enqueueNotificationWithTag(CLONE, CLONE, "t", 7, n, 0);
    NotificationManager host = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertTrue(shadowOf(host).getAllNotifications().contains(n));

    service.createNotificationChannels(CLONE,
        new ParceledListSlice<>(Collections.singletonList(new NotificationChannel("news", "News", 3))));
    ParceledListSlice<?> channels = service.getNotificationChannels(CLONE, CLONE, 0);
    assertEquals("news", ((NotificationChannel) channels.getList().get(0)).getId());
  }

  @Test
  public void accountCallsThroughThePublishedServiceReachTheBackend() throws Exception {
    IAccountManager original = (IAccountManager) Proxy.newProxyInstance(
        IAccountManager.class.getClassLoader(), new Class<?>[] {IAccountManager.class},
        (proxy, method, args) -> {
          throw new AssertionError("reached the framework's " + method.getName());
        });
    ShadowServiceManager.addBinderService(ACCOUNT_SERVICE, IAccountManager.class, original);
    AccountManagerStub hook = new AccountManagerStub();
    assertTrue(hook.install());
    IAccountManager service =
        IAccountManager.Stub.asInterface(ServiceManagerHolder.get().sCache().get(ACCOUNT_SERVICE));
    assertSame(hook.getProxy(), service);

    Account account = new Account("ann", "com.example.type");
    assertTrue(service.addAccountExplicitly(account, "pw", null, CLONE));
    assertTrue(service.accountAuthenticated(account));
    assertFalse(service.accountAuthenticated(new Account("bob", "com.example.type")));
    assertArrayEquals(new Account[] {account}, service.getAccountsAsUser("com.example.type", 0, CLONE));
  }

  @Test
  public void virtualDisplayHookRewritesThePackageAndSeesItsFieldPutBack() {
    VirtualDisplayHook hook = new VirtualDisplayHook();
    assertTrue(hook.install());
    assertSame(hook.getProxy(), display().mDm());
    assertFalse(hook.isChanged());

    Context clone = new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return CLONE;
      }
    };
    DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
    int id = global.createVirtualDisplay(clone, null,
        new VirtualDisplayConfig.Builder("v", 10, 10, 160).build(), null, null).getDisplay().getDisplayId();
    assertEquals(app.getPackageName(), global.getDisplayInfo(id).ownerPackageName);

    display()._set_mDm(savedDm);
    assertTrue(hook.isChanged());
  }
}
