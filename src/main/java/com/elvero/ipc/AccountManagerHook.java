/*
 * Intercepts calls on the account-manager binder in a guest process and sends each one to the
 * virtual account service instead of the system service. The constructor gives the base hook the
 * binder registered under a decoded name, and createService builds the typed interface from the
 * same lookup. Every call passes through invoke, which logs the method name before the base class
 * handles it. Each nested class is tagged with the method name it handles; it unpacks the raw
 * argument array by position and forwards it to AccountManagerAccess, which adds the current guest
 * user. Calls that answer through a response callback return 0.
 */
package com.elvero.ipc;

import android.accounts.Account;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Installed by AndroidEnv.installHooks after the notification hook and before the display and
 * cached-service hooks.
 */
public class AccountManagerHook extends BaseHook {

    /**
     * Tag used for the per-call debug line in invoke.
     */
    public static final String LOG_TAG = StringDecoder.decode("", "");

    public AccountManagerHook() {
        // The binder currently registered under the decoded service name becomes the base hook's
        // target.
        super(ServiceManagerHolder.get().getService(StringDecoder.decode("", "")));
    }

    @Override
    protected void installService(Object proxy, Object service) {
        // Registers the hook under the decoded service name; the proxy and service arguments are
        // not used here.
        addService(StringDecoder.decode("", ""));
    }

    @Override
    protected Object createService() {
        // Builds the typed interface through StubFactory from a fresh lookup of the decoded
        // service name, separate from the binder the constructor received.
        return StubFactory
                .get()
                .asInterface(
                        ServiceManagerHolder
                                .get()
                                .getService(StringDecoder.decode("", "")));
    }

    @Override
    protected void reset() {
        super.reset();
    }

    @Override
    public boolean isChanged() {
        // Returns false in every case.
        return false;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Each intercepted call is logged by method name before the base class handles it, so the
        // log shows the call even when its handler then throws.
        ErrorReporter.debug(LOG_TAG, StringDecoder.decode("", "") + method.getName());
        return super.invoke(proxy, method, args);
    }

    @HookedMethod("unregisterAccountListener")
    public static class UnregisterAccountListener extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // args[0] is the account-type array and args[1] the calling package. Any later
             // arguments are ignored, because AccountManagerAccess supplies the guest user.
             AccountManagerAccess.get().unregisterAccountListener((String[]) args[0], (String) args[1]);
             // A void call returns a boxed 0 as its result, as every handler below that forwards a
             // void call does.
             return 0;
        }
    }

    @HookedMethod("registerAccountListener")
    public static class RegisterAccountListener extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().registerAccountListener((String[]) args[0], (String) args[1]);
             return 0;
        }
    }

    @HookedMethod("getAccountsAndVisibilityForPackage")
    public static class GetAccountsAndVisibilityForPackage extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // The service's map goes back to the caller unchanged.
             return AccountManagerAccess.get().getAccountsAndVisibilityForPackage((String) args[0], (String) args[1]);
        }
    }

    @HookedMethod("getAccountVisibility")
    public static class GetAccountVisibility extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             return AccountManagerAccess.get().getAccountVisibility((Account) args[0], (String) args[1]);
        }
    }

    @HookedMethod("setAccountVisibility")
    public static class SetAccountVisibility extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // (int) args[2] unboxes an Integer, so a null visibility throws NullPointerException
             // before the remote call.
             return AccountManagerAccess.get().setAccountVisibility((Account) args[0], (String) args[1], (int) args[2]);
        }
    }

    @HookedMethod("addAccountExplicitlyWithVisibility")
    public static class AddAccountExplicitlyWithVisibility extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             return AccountManagerAccess.get().addAccountExplicitlyWithVisibility((Account) args[0], (String) args[1], (Bundle) args[2], (Map) args[3]);
        }
    }

    @HookedMethod("getPackagesAndVisibilityForAccount")
    public static class GetPackagesAndVisibilityForAccount extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             return AccountManagerAccess.get().getPackagesAndVisibilityForAccount((Account) args[0]);
        }
    }

    @HookedMethod("getAuthTokenLabel")
    public static class GetAuthTokenLabel extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // The label arrives later through the response in args[0]; 0 is returned at once.
             AccountManagerAccess.get().getAuthTokenLabel((IAccountManagerResponse) args[0], (String) args[1], (String) args[2]);
             return 0;
        }
    }

    @HookedMethod("accountAuthenticated")
    public static class AccountAuthenticated extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             return AccountManagerAccess.get().accountAuthenticated((Account) args[0]);
        }
    }

    @HookedMethod("confirmCredentialsAsUser")
    public static class ConfirmCredentialsAsUser extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // args[3] is unboxed to boolean. The same holds for every boolean flag below, so a
             // null flag throws NullPointerException before the remote call.
             AccountManagerAccess.get().confirmCredentialsAsUser((IAccountManagerResponse) args[0], (Account) args[1], (Bundle) args[2], (boolean) args[3]);
             return 0;
        }
    }

    @HookedMethod("editProperties")
    public static class EditProperties extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().editProperties((IAccountManagerResponse) args[0], (String) args[1], (boolean) args[2]);
             return 0;
        }
    }

    @HookedMethod("updateCredentials")
    public static class UpdateCredentials extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // Here the flag comes before the bundle: args[3] is expectActivityLaunch and args[4]
             // the options.
             AccountManagerAccess.get().updateCredentials((IAccountManagerResponse) args[0], (Account) args[1], (String) args[2], (boolean) args[3], (Bundle) args[4]);
             return 0;
        }
    }

    @HookedMethod("addAccountAsUser")
    public static class AddAccountAsUser extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // addAccountAsUser and addAccount unpack the same six arguments in the same order,
             // and both get the guest user added, so the AsUser variant takes no user from args.
             AccountManagerAccess.get().addAccountAsUser((IAccountManagerResponse) args[0], (String) args[1], (String) args[2], (String[]) args[3], (boolean) args[4], (Bundle) args[5]);
             return 0;
        }
    }


    @HookedMethod("addAccount")
    public static class AddAccount extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().addAccount((IAccountManagerResponse) args[0], (String) args[1], (String) args[2], (String[]) args[3], (boolean) args[4], (Bundle) args[5]);
             return 0;
        }
    }

    @HookedMethod("getAuthToken")
    public static class GetAuthToken extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // args[3] and args[4] are notifyOnAuthFailure and then expectActivityLaunch, matching
             // AccountManagerAccess.getAuthToken.
             AccountManagerAccess.get().getAuthToken((IAccountManagerResponse) args[0], (Account) args[1], (String) args[2], (boolean) args[3], (boolean) args[4], (Bundle) args[5]);
             return 0;
        }
    }

    @HookedMethod("updateAppPermission")
    public static class UpdateAppPermission extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // The uid in args[2] is passed on as given, and no guest user is added to this call.
             AccountManagerAccess.get().updateAppPermission((Account) args[0], (String) args[1], (int) args[2], (boolean) args[3]);
             return 0;
        }
    }

    @HookedMethod("setUserData")
    public static class SetUserData extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().setUserData((Account) args[0], (String) args[1], (String) args[2]);
             return 0;
        }
    }

    @HookedMethod("clearPassword")
    public static class ClearPassword extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().clearPassword((Account) args[0]);
             return 0;
        }
    }

    @HookedMethod("setPassword")
    public static class SetPassword extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().setPassword((Account) args[0], (String) args[1]);
             return 0;
        }
    }


    @HookedMethod("setAuthToken")
    public static class SetAuthToken extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().setAuthToken((Account) args[0], (String) args[1], (String) args[2]);
             return 0;
        }
    }

    @HookedMethod("peekAuthToken")
    public static class PeekAuthToken extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // The service's answer goes straight back to the caller.
             return AccountManagerAccess.get().peekAuthToken((Account) args[0], (String) args[1]);
        }
    }

    @HookedMethod("invalidateAuthToken")
    public static class InvalidateAuthToken extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().invalidateAuthToken((String) args[0], (String) args[1]);
             return 0;
        }
    }

    @HookedMethod("copyAccountToUser")
    public static class CopyAccountToUser extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // The source and target users come from args[2] and args[3] as given; the guest user
             // does not replace them.
             AccountManagerAccess.get().copyAccountToUser((IAccountManagerResponse) args[0], (Account) args[1], (int) args[2], (int) args[3]);
             return 0;
        }
    }

    @HookedMethod("removeAccountExplicitly")
    public static class RemoveAccountExplicitly extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // The boolean result is returned as it is.
             return AccountManagerAccess.get().removeAccountExplicitly((Account) args[0]);
        }
    }

    @HookedMethod("removeAccountAsUser")
    public static class RemoveAccountAsUser extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().removeAccountAsUser((IAccountManagerResponse) args[0], (Account) args[1], (boolean) args[2]);
             return 0;
        }
    }

    @HookedMethod("addAccountExplicitly")
    public static class AddAccountExplicitly extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             return AccountManagerAccess.get().addAccountExplicitly((Account) args[0], (String) args[1], (Bundle) args[2]);
        }
    }

    @HookedMethod("getAccountsAsUser")
    public static class GetAccountsAsUser extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // Only the account type is read from args; the accounts returned are those the
             // virtual service gives for the current guest user.
             return AccountManagerAccess.get().getAccountsAsUser((String) args[0]);
        }
    }

    @HookedMethod("getAccountsByFeatures")
    public static class GetAccountsByFeatures extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().getAccountsByFeatures((IAccountManagerResponse) args[0], (String) args[1], (String[]) args[2]);
             return 0;
        }
    }

    @HookedMethod("getAccountByTypeAndFeatures")
    public static class GetAccountByTypeAndFeatures extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             AccountManagerAccess.get().getAccountByTypeAndFeatures((IAccountManagerResponse) args[0], (String) args[1], (String[]) args[2]);
             return 0;
        }
    }

    @HookedMethod("getAccountsByTypeForPackage")
    public static class GetAccountsByTypeForPackage extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             return AccountManagerAccess.get().getAccountsByTypeForPackage((String) args[0], (String) args[1]);
        }
    }

    @HookedMethod("getAccountsForPackage")
    public static class GetAccountsForPackage extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // args[1] is unboxed as the uid, so a null there throws before the call.
             return AccountManagerAccess.get().getAccountsForPackage((String) args[0], (int) args[1]);
        }
    }

    @HookedMethod("getAuthenticatorTypes")
    public static class GetAuthenticatorTypes extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // Reads nothing from args; the guest user alone selects the result.
             return AccountManagerAccess.get().getAuthenticatorTypes();
        }
    }

    @HookedMethod("getUserData")
    public static class GetUserData extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             return AccountManagerAccess.get().getUserData((Account) args[0], (String) args[1]);
        }
    }

    @HookedMethod("getPassword")
    public static class GetPassword extends MethodHook {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable {
             // Last handler: returns the password the service gives for the account under the
             // guest user, as it is.
             return AccountManagerAccess.get().getPassword((Account) args[0]);
        }
    }
}
