/*
 * Tests the notification and virtual-display hooks under Robolectric. setUp gives the process a
 * non-zero pid, attaches and starts AndroidEnv with a guest package, and saves the framework's
 * notification service and display binder. tearDown puts both back, because installed hooks leave
 * proxies in static framework fields that later tests would otherwise see. An installed hook is
 * recognised by its proxy's invocation handler; a hook that does not install is checked through
 * its ShadowLog message.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.INotificationManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.VirtualDisplayConfig;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Each hook, installed, takes the framework's place and routes the clone's calls. */
@RunWith(RobolectricTestRunner.class)
public class HookFamiliesTest {

  /**
   * The guest package; the display test's context reports this as its own package name.
   */
  private static final String CLONE = "com.example.clone";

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
    // Both fields are restored whether or not the test installed anything, so each test starts
    // from the framework's own services.
    NotificationManagerSingleton.get()._set_sService(savedNotificationService);
    display()._set_mDm(savedDm);
  }

  private static DisplayManagerHolder display() {
    return DisplayManagerHolder.get(DisplayManagerGlobal.getInstance());
  }

  private static boolean logged(String tag, String message) {
    // Compares whole messages for the tag, not substrings.
    return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> message.equals(item.msg));
  }

  @Test
  public void installHooksPutsEachHookInPlaceOrSaysWhyNot() {
    AndroidEnv.installHooks();
    INotificationManager service = NotificationManager.getService();
    // The service is now a dynamic proxy, and its invocation handler is the hook.
    assertNotSame(savedNotificationService, service);
    assertTrue(Proxy.getInvocationHandler(service) instanceof NotificationManagerHook);
    assertTrue(Proxy.getInvocationHandler(display().mDm()) instanceof VirtualDisplayHook);
    // No account service is registered under the hidden name here; the wrapper is disabled.
    assertTrue(logged("AccountManagerHook", "no original service, not installed"));
    assertTrue(logged("CachedServiceWrapper", "disabled, not installed"));
  }

  @Test
  public void virtualDisplayHookRewritesThePackageAndSeesItsFieldPutBack() {
    VirtualDisplayHook hook = new VirtualDisplayHook();
    assertTrue(hook.install());
    assertSame(hook.getProxy(), display().mDm());
    // Right after install the field holds the hook's own proxy, so isChanged reports false.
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
    // The display was created from a context reporting the clone's package, yet the recorded owner
    // is the host package, which shows that the hook rewrote the package argument.
    assertEquals(app.getPackageName(), global.getDisplayInfo(id).ownerPackageName);

    // Putting the saved binder back without the hook makes isChanged see that the field no longer
    // holds its proxy.
    display()._set_mDm(savedDm);
    assertTrue(hook.isChanged());
  }
}
