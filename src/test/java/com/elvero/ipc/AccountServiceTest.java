/*
 * Robolectric tests for the virtual account service reached through AccountManagerAccess.
 * Accounts, passwords, user data, tokens and per-package visibility are stored per guest, and each
 * test picks the guest with AndroidEnv.setGuest before calling. setUp attaches and starts
 * AndroidEnv, then connects the shared client, so every test talks to a server started in the same
 * run. One test drives the framework's own AccountManager code over a proxy built on
 * AccountManagerHook, and the others call the access object directly. Calls that would need a real
 * authenticator are expected to answer with an error instead.
 */
package com.elvero.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountManagerResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.lang.reflect.Proxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

  /**
   * Every test uses this package as the guest; only the user id passed alongside it changes, and
   * that user id alone is what keeps stored data apart.
   */
  private static final String CLONE = "com.example.clone";
  private static final String TYPE = "com.example.account";
  private static final String OTHER_TYPE = "com.example.other";
  private static final String TOKEN_TYPE = "token";
  /**
   * ALICE and BOB share TYPE, so type queries list both; an account of OTHER_TYPE keeps its tokens
   * apart in the invalidation test.
   */
  private static final Account ALICE = new Account("alice", TYPE);
  private static final Account BOB = new Account("bob", TYPE);

  /** What an IAccountManagerResponse was answered with. */
  private static final class Response extends IAccountManagerResponse.Stub {
    /**
     * Stays null when the service answers through onError, which the last test checks together
     * with errorCode.
     */
    Bundle result;
    /**
     * Stays 0 unless onError is called; onResult leaves it as it is.
     */
    int errorCode;

    @Override
    public void onResult(Bundle value) {
      result = value;
    }

    @Override
    public void onError(int code, String message) {
      errorCode = code;
    }
  }

  /**
   * Robolectric's shadow answers AccountManager itself and skips its constructor; @Direct runs the
   * framework's own code, which (as on a device) calls its IAccountManager service.
   */
  @ForType(AccountManager.class)
  interface FrameworkAccountManager {
    /**
     * Rerunning the constructor on the host's manager makes that object send its later calls to
     * the given IAccountManager, which is how the clone is built below.
     */
    @Direct
    void __constructor__(Context context, android.accounts.IAccountManager service);

    @Direct
    boolean addAccountExplicitly(Account account, String password, Bundle userData);

    @Direct
    Account[] getAccounts();

    @Direct
    Account[] getAccountsByType(String type);

    @Direct
    String getPassword(Account account);

    @Direct
    void setPassword(Account account, String password);

    @Direct
    String getUserData(Account account, String key);

    @Direct
    void setUserData(Account account, String key, String value);

    @Direct
    void setAuthToken(Account account, String authTokenType, String authToken);

    @Direct
    String peekAuthToken(Account account, String authTokenType);

    @Direct
    void invalidateAuthToken(String accountType, String authToken);

    @Direct
    boolean setAccountVisibility(Account account, String packageName, int visibility);

    @Direct
    int getAccountVisibility(Account account, String packageName);

    @Direct
    AccountManagerFuture<Account[]> getAccountsByTypeAndFeatures(String type, String[] features,
        AccountManagerCallback<Account[]> callback, Handler handler);

    @Direct
    AccountManagerFuture<Bundle> removeAccount(Account account, Activity activity,
        AccountManagerCallback<Bundle> callback, Handler handler);
  }

  /**
   * A shared client: connect in setUp must run after AndroidEnv has started, so that it reaches
   * this run's server.
   */
  private final AccountManagerAccess access = AccountManagerAccess.get();

  /**
   * As ElveRoManager.initialize does. Robolectric's process has pid 0, which CallerVerifier takes
   * for an unknown caller: give it one. The client is a singleton: connect it to this run's server.
   */
  @Before
  public void setUp() {
    ShadowProcess.setPid(4321);
    Application app = RuntimeEnvironment.getApplication();
    // The order is attach, then start, then connect.
    AndroidEnv.getInstance().attach(app, app::getPackageName);
    AndroidEnv.getInstance().start();
    access.connect();
  }

  /**
   * The job: a clone's AccountManager calls go through the account hook to the virtual service.
   * The hook can't be installed here (its service name is hidden, so there is no original service
   * to wrap), so the clone's AccountManager gets the proxy that BaseHook.install builds around it.
   */
  @Test
  public void cloneAccountsGoThroughTheHookToTheVirtualService() throws Exception {
    // Guest is CLONE as user 7; the account hook's proxy is built by hand below because it cannot
    // be installed here.
    AndroidEnv.setGuest(CLONE, 7);
    AndroidEnv.installHooks();
    // Every method of the proxy is dispatched to AccountManagerHook; there is no original service
    // behind it, so each call must be answered by the virtual service.
    android.accounts.IAccountManager hooked = (android.accounts.IAccountManager) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {android.accounts.IAccountManager.class},
        new AccountManagerHook());
    Application app = RuntimeEnvironment.getApplication();
    AccountManager hostManager = app.getSystemService(AccountManager.class);
    // The reflector wraps the host's own AccountManager instance, so after the constructor runs,
    // hostManager and clone are one object; that is why hostManager's unshadowed call further down
    // also reaches the virtual service.
    FrameworkAccountManager clone = reflector(FrameworkAccountManager.class, hostManager);
    clone.__constructor__(app, hooked);

    Bundle userData = new Bundle();
    userData.putString("key", "value");
    // Returns true only for an account that is new; the password and user data given here are read
    // back below.
    assertTrue(clone.addAccountExplicitly(ALICE, "secret", userData));
    assertArrayEquals(new Account[] {ALICE}, clone.getAccounts());
    assertArrayEquals(new Account[] {ALICE}, clone.getAccountsByType(TYPE));
    assertEquals(0, clone.getAccountsByType(OTHER_TYPE).length);

    assertEquals("secret", clone.getPassword(ALICE));
    clone.setPassword(ALICE, "changed");
    assertEquals("changed", clone.getPassword(ALICE));
    assertEquals("value", clone.getUserData(ALICE, "key"));
    clone.setUserData(ALICE, "key", "other");
    assertEquals("other", clone.getUserData(ALICE, "key"));
    clone.setAuthToken(ALICE, TOKEN_TYPE, "token");
    assertEquals("token", clone.peekAuthToken(ALICE, TOKEN_TYPE));
    // Invalidation goes by account type and token value, so ALICE's token of that value is removed
    // and peekAuthToken gives null.
    clone.invalidateAuthToken(TYPE, "token");
    assertNull(clone.peekAuthToken(ALICE, TOKEN_TYPE));

    assertTrue(clone.setAccountVisibility(ALICE, "com.example.app", AccountManager.VISIBILITY_VISIBLE));
    assertEquals(AccountManager.VISIBILITY_VISIBLE, clone.getAccountVisibility(ALICE, "com.example.app"));
    // With null features, any account of the type matches; getResult on the future gives the
    // array.
    assertArrayEquals(new Account[] {ALICE},
        clone.getAccountsByTypeAndFeatures(TYPE, null, null, null).getResult());

    // another user of the clone sees none of it
    AndroidEnv.setGuest(CLONE, 8);
    // User 8 of the same package gets an empty list; switching back to user 7 makes ALICE visible
    // again for the removal.
    assertEquals(0, clone.getAccountsByType(TYPE).length);
    AndroidEnv.setGuest(CLONE, 7);

    assertTrue(hostManager.notifyAccountAuthenticated(ALICE)); // not shadowed: the framework runs
    // The removal answers with a Bundle whose KEY_BOOLEAN_RESULT is true; afterwards the type
    // query is empty again.
    assertTrue(clone.removeAccount(ALICE, null, null, null).getResult()
        .getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    assertEquals(0, clone.getAccountsByType(TYPE).length);
  }

  @Test
  public void usersAreKeptApart() throws Exception {
    AndroidEnv.setGuest(CLONE, 1);
    Bundle extras = new Bundle();
    extras.putString("key", "value");
    assertTrue(access.addAccountExplicitly(ALICE, "secret", extras));
    // A second add of the same account for the same user returns false and keeps the first
    // password, as the user 1 reads further down show.
    assertFalse(access.addAccountExplicitly(ALICE, "again", null));

    AndroidEnv.setGuest(CLONE, 2);
    // User 2 starts with nothing, so ALICE is unknown there: accountAuthenticated is false and
    // getPassword is null.
    assertEquals(0, access.getAccountsAsUser(null).length);
    assertFalse(access.accountAuthenticated(ALICE));
    assertNull(access.getPassword(ALICE));
    // Adding and then removing ALICE for user 2 leaves user 1's ALICE untouched; the removal is
    // also what lets the first copy below succeed.
    assertTrue(access.addAccountExplicitly(ALICE, "other", null));
    assertTrue(access.removeAccountExplicitly(ALICE));

    AndroidEnv.setGuest(CLONE, 1);
    assertTrue(access.accountAuthenticated(ALICE));
    assertEquals("secret", access.getPassword(ALICE));

    // copying takes the password and the user data to the other user, once
    Response copied = new Response();
    // The first copy from user 1 to user 2 answers true through onResult; the second finds the
    // account already present and answers false.
    access.copyAccountToUser(copied, ALICE, 1, 2);
    assertTrue(copied.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    Response again = new Response();
    access.copyAccountToUser(again, ALICE, 1, 2);
    assertFalse(again.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    AndroidEnv.setGuest(CLONE, 2);
    assertEquals("secret", access.getPassword(ALICE));
    assertEquals("value", access.getUserData(ALICE, "key"));
  }

  @Test
  public void visibilityIsKeptPerPackageAndHidesTheAccount() throws Exception {
    AndroidEnv.setGuest(CLONE, 0);
    String hidden = "com.example.hidden";
    String shown = "com.example.shown";
    assertTrue(access.addAccountExplicitly(ALICE, null, null));
    // BOB's visibility map is stored when the account is created.
    assertTrue(access.addAccountExplicitlyWithVisibility(BOB, null, null,
        Collections.singletonMap(hidden, AccountManager.VISIBILITY_NOT_VISIBLE)));
    assertTrue(access.setAccountVisibility(ALICE, shown, AccountManager.VISIBILITY_VISIBLE));
    // Setting visibility for an account that was never added returns false.
    assertFalse(access.setAccountVisibility(new Account("nobody", TYPE), shown,
        AccountManager.VISIBILITY_VISIBLE));

    assertEquals(AccountManager.VISIBILITY_VISIBLE, access.getAccountVisibility(ALICE, shown));
    // A package with no entry reads back as VISIBILITY_UNDEFINED.
    assertEquals(AccountManager.VISIBILITY_UNDEFINED, access.getAccountVisibility(ALICE, hidden));
    assertEquals(Collections.singletonMap(hidden, AccountManager.VISIBILITY_NOT_VISIBLE),
        access.getPackagesAndVisibilityForAccount(BOB));
    // The per-package map lists every account of the type: ALICE has nothing set, so it maps to
    // UNDEFINED, and BOB maps to NOT_VISIBLE.
    Map<Account, Integer> forHidden = new HashMap<>();
    forHidden.put(ALICE, AccountManager.VISIBILITY_UNDEFINED);
    forHidden.put(BOB, AccountManager.VISIBILITY_NOT_VISIBLE);
    assertEquals(forHidden, access.getAccountsAndVisibilityForPackage(hidden, TYPE));

    // Only NOT_VISIBLE filters an account out: the hidden package gets just ALICE, and the shown
    // package gets ALICE and BOB in that order.
    assertArrayEquals(new Account[] {ALICE}, access.getAccountsByTypeForPackage(TYPE, hidden));
    assertArrayEquals(new Account[] {ALICE}, access.getAccountsForPackage(hidden, 0));
    assertArrayEquals(new Account[] {ALICE, BOB}, access.getAccountsByTypeForPackage(TYPE, shown));
  }

  @Test
  public void tokensAreInvalidatedByValueOfTheTypeAndByANewPassword() throws Exception {
    AndroidEnv.setGuest(CLONE, 0);
    Account other = new Account("alice", OTHER_TYPE);
    // Three accounts get the same token value: two of TYPE and one of the same name under
    // OTHER_TYPE. ALICE also gets a second token type with its own value.
    for (Account account : new Account[] {ALICE, BOB, other}) {
      access.addAccountExplicitly(account, "secret", null);
      access.setAuthToken(account, TOKEN_TYPE, "shared");
    }
    access.setAuthToken(ALICE, "other-token", "own");

    // Removes every TYPE token whose value is "shared", here ALICE's and BOB's; ALICE's "own"
    // token and the OTHER_TYPE account's token stay.
    access.invalidateAuthToken(TYPE, "shared");
    assertNull(access.peekAuthToken(ALICE, TOKEN_TYPE));
    assertNull(access.peekAuthToken(BOB, TOKEN_TYPE));
    assertEquals("own", access.peekAuthToken(ALICE, "other-token"));
    assertEquals("shared", access.peekAuthToken(other, TOKEN_TYPE));

    // A new password drops all of that account's tokens, including "own"; clearPassword does the
    // same and leaves the password null.
    access.setPassword(ALICE, "new");
    assertEquals("new", access.getPassword(ALICE));
    assertNull(access.peekAuthToken(ALICE, "other-token"));
    access.clearPassword(other);
    assertNull(access.getPassword(other));
    assertNull(access.peekAuthToken(other, TOKEN_TYPE));
  }

  @Test
  public void responsesAnswerFromTheStoreOrWithAnErrorWhereAnAuthenticatorIsNeeded() throws Exception {
    AndroidEnv.setGuest(CLONE, 0);
    access.addAccountExplicitly(ALICE, null, null);
    access.setAuthToken(ALICE, TOKEN_TYPE, "token");

    Response token = new Response();
    // A stored token comes back directly in the result Bundle under KEY_AUTHTOKEN.
    access.getAuthToken(token, ALICE, TOKEN_TYPE, false, false, null);
    assertEquals("token", token.result.getString(AccountManager.KEY_AUTHTOKEN));
    Response one = new Response();
    // With null features, the account of the type is answered under KEY_ACCOUNT_NAME.
    access.getAccountByTypeAndFeatures(one, TYPE, null);
    assertEquals(ALICE.name, one.result.getString(AccountManager.KEY_ACCOUNT_NAME));

    Response noToken = new Response();
    // A token type with nothing stored, a feature query and adding an account each need an
    // authenticator; all three answer through onError with ERROR_CODE_REMOTE_EXCEPTION and never
    // set result.
    access.getAuthToken(noToken, ALICE, "unknown", false, false, null);
    Response withFeatures = new Response();
    access.getAccountsByFeatures(withFeatures, TYPE, new String[] {"feature"});
    Response added = new Response();
    access.addAccount(added, TYPE, null, null, false, null);
    for (Response response : new Response[] {noToken, withFeatures, added}) {
      assertNull(response.result);
      assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, response.errorCode);
    }
  }
}
