/*
 * Tests ClassInstanceFactory, which turns an annotated interface into an accessor for a named
 * class, and BaseHook, which wraps a service in a proxy. The annotation on each mirror method, or
 * the lack of one, picks its role: read or write a field, return a Field or Method as a check, or
 * call the method of that name. A mirror created without an instance reaches statics; one created
 * with an instance also reaches that object's members. TestHook supplies the original through
 * createService, receives the proxy in installService, and routes calls to a nested MethodHook by
 * name, to a fixed answer, or straight through. ArgumentRewriter is checked separately.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mirror factory's member roles and the hooks' dispatch. */
@RunWith(RobolectricTestRunner.class)
public class HookMechanismTest {

  /** A class for the mirrors below to reach: static and instance members, private ones too. */
  static class Target {
    /**
     * Private and mutable, so a write through the mirror shows it reached the class; nothing
     * restores it afterwards, so it stays "s2" once the first test runs.
     */
    private static String staticField = "s";
    private final String instanceField;

    Target(String value) {
      instanceField = value;
    }

    private static String join(String a, int b) {
      return a + b;
    }

    private String describe() {
      return "target " + instanceField;
    }

    static void fail(String message) {
      throw new IllegalStateException(message);
    }
  }

  @HiddenClass("com.elvero.ipc.HookMechanismTest$Target")
  interface TargetMirror {
    @FieldGetter
    String staticField();

    @FieldSetter
    void _set_staticField(Object value);

    @ArrayGetter
    String instanceField();

    @FieldSetter
    void _set_instanceField(Object value);

    @FieldCheck
    Field _check_instanceField();

    /**
     * No such field exists, so the check returns null instead of throwing.
     */
    @FieldCheck
    Field _check_noSuchField();

    @ReflectiveCheck
    Method _check_join(String a, int b);

    /**
     * Target has no join(String), only join(String, int), so this check returns null: the lookup
     * matches the mirror method's parameter types.
     */
    @ReflectiveCheck
    Method _check_join(String a);

    String join(String a, int b);

    /**
     * describe is an instance method, so it works only on a mirror created with a Target.
     */
    @CallbackAnnotation
    String describe();

    void fail(String message);

    /**
     * Target has no such method; the call reports to the sink and returns int's default.
     */
    int noSuchMethod();
  }

  @ReflectClass("com.elvero.ipc.NoSuchClass")
  interface MissingMirror {
    boolean anything();
  }

  @After
  public void tearDown() {
    // Clears the sink so a sink registered by one test does not collect another test's reports.
    ClassInstanceFactory.register(null);
  }

  @Test
  public void mirrorReachesFieldsMethodsAndConstantsByRole() {
    TargetMirror statics = ClassInstanceFactory.create(TargetMirror.class);
    assertEquals("s", statics.staticField());
    statics._set_staticField("s2");
    assertEquals("s2", Target.staticField);
    assertEquals("x7", statics.join("x", 7));

    Target target = new Target("a");
    TargetMirror bound = ClassInstanceFactory.create(TargetMirror.class, target);
    assertEquals("a", bound.instanceField());
    bound._set_instanceField("b");
    assertEquals("b", target.instanceField);
    assertEquals("target b", bound.describe());
    // A mirror bound to an instance still reaches static members.
    assertEquals("s2", bound.staticField());

    assertEquals("instanceField", bound._check_instanceField().getName());
    assertNull(bound._check_noSuchField());
    // The Method found for join(String, int) has int as its second parameter.
    assertEquals(int.class, bound._check_join("", 0).getParameterTypes()[1]);
    assertNull(bound._check_join(""));

    // The first commit's mirrors against the framework: a static constant, an instance call, a
    // static method lookup.
    assertEquals(ActivityManager.START_TASK_TO_FRONT,
        ClassInstanceFactory.create(ActivityManagerConstants.class).START_TASK_TO_FRONT());
    ApplicationInfo info = new ApplicationInfo();
    ClassInstanceFactory.create(ApplicationInfoAccess.class, info).setHiddenApiEnforcementPolicy(2);
    assertEquals(2, info.getHiddenApiEnforcementPolicy());
    // The check returns the Method without calling it.
    assertNotNull(ClassInstanceFactory.create(ActivityManagerMirror.class)._check_getService());
  }

  @Test
  public void reflectionFailuresGoToTheSinkAndTargetExceptionsToTheCaller() {
    List<String> reports = new ArrayList<>();
    ClassInstanceFactory.register((tag, message, error) -> reports.add(message));

    // Reflection failures do not throw: the absent method gives 0 and the missing class's method
    // gives false.
    assertEquals(0, ClassInstanceFactory.create(TargetMirror.class).noSuchMethod());
    assertFalse(ClassInstanceFactory.create(MissingMirror.class).anything());
    assertEquals(3, reports.size());   // the missing class is reported on creation and on the call

    try {
      // An exception thrown by the target itself reaches the caller unwrapped, as the same
      // IllegalStateException, and is not reported, so the count below stays at 3.
      ClassInstanceFactory.create(TargetMirror.class).fail("boom");
      fail();
    } catch (IllegalStateException e) {
      assertEquals("boom", e.getMessage());
    }
    assertEquals(3, reports.size());
  }

  /** A service the test hook wraps. */
  interface Service {
    String hooked(String s) throws IOException;

    String plain(String s) throws IOException;

    int number();
  }

  /**
   * A minimal hook: the static original and enabled let each test decide whether install succeeds,
   * and installed records the proxy that installService was given.
   */
  static class TestHook extends BaseHook {
    static Service original;
    static boolean enabled = true;
    Object installed;

    TestHook() {
      super(null);
      // The String answer is registered first, so the proxy returning 42 shows it passes over an
      // answer of the wrong type instead of taking the first one.
      addHook(new ServiceCallArgs("number", "not an int"));
      addHook(new ServiceCallArgs("number", 42));
    }

    @Override
    protected Object createService() {
      return original;
    }

    @Override
    protected void installService(Object proxy, Object service) {
      installed = proxy;
    }

    @Override
    public boolean isEnabled() {
      return enabled;
    }

    /**
     * Bound by the annotation's name to the service's hooked method; it calls the original and
     * prefixes the result.
     */
    @HookedMethod("hooked")
    public static class Hooked extends MethodHook {
      @Override
      protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
        // Method.invoke wraps an IOException from the service in InvocationTargetException; the
        // loop below expects the caller to receive the bare IOException.
        return "hooked " + method.invoke(service, args);
      }
    }
  }

  @Test
  public void proxyRunsHooksPassesOtherCallsAndUnwrapsExceptions() throws IOException {
    TestHook.enabled = true;
    TestHook.original = new Service() {
      @Override
      public String hooked(String s) throws IOException {
        if (s == null) {
          throw new IOException("from the service");
        }
        return s;
      }

      @Override
      public String plain(String s) throws IOException {
        return hooked(s) + " plain";
      }

      @Override
      public int number() {
        return 1;
      }
    };
    TestHook hook = new TestHook();
    assertTrue(hook.install());
    Service proxy = (Service) hook.getProxy();
    // install hands its proxy to installService, which stores it in installed.
    assertSame(proxy, hook.installed);

    assertEquals("hooked x", proxy.hooked("x"));
    // plain has no hook, so it goes to the original, and its inner call to hooked runs on the
    // original too, not through the proxy, which is why no "hooked" prefix appears.
    assertEquals("y plain", proxy.plain("y"));
    assertEquals(42, proxy.number());   // the fixed answer whose type fits the method's
    for (int i = 0; i < 2; i++) {
      try {
        if (i == 0) {
          proxy.hooked(null);   // thrown in the hook body's call
        } else {
          proxy.plain(null);    // thrown in the passed-through call
        }
        fail();
      } catch (IOException e) {
        assertEquals("from the service", e.getMessage());
      }
    }

    // Installing again keeps the proxy in place; a hook without its original, or disabled, is
    // not installed.
    assertTrue(hook.install());
    assertSame(proxy, hook.getProxy());
    TestHook.original = null;
    // With createService returning null there is nothing to wrap, so install fails.
    assertFalse(new TestHook().install());
    TestHook.enabled = false;
    assertFalse(new TestHook().install());
  }

  @Test
  public void argumentRewriterPutsTheHostPackageForTheClones() {
    AndroidEnv.getInstance().attach(RuntimeEnvironment.getApplication(), null);
    AndroidEnv.setGuest("com.example.clone", 0);
    String host = AndroidEnv.getHostPackageName();
    // Only string elements equal to the guest package are rewritten: replaceFirstPackage changes
    // index 1 and replaceLastPackage changes index 3, while "other" and the Integer stay. last is
    // cloned before either call, so both arrays start the same.
    Object[] first = {"other", "com.example.clone", 1, "com.example.clone"};
    Object[] last = first.clone();
    ArgumentRewriter.replaceFirstPackage(first);
    ArgumentRewriter.replaceLastPackage(last);
    assertArrayEquals(new Object[] {"other", host, 1, "com.example.clone"}, first);
    assertArrayEquals(new Object[] {"other", "com.example.clone", 1, host}, last);
    // A null array is accepted without throwing.
    ArgumentRewriter.replaceFirstPackage(null);
    // findFirst returns the first element of the given type, or null when there is none.
    assertEquals(Integer.valueOf(1), ArgumentRewriter.findFirst(first, Integer.class));
    assertNull(ArgumentRewriter.findFirst(first, Long.class));
  }
}
