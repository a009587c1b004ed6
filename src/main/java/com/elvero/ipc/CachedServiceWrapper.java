/*
 * Hooks a system service whose name depends on the API level. The constructor fetches that
 * service's binder from the service manager. createService wraps the binder through the stub
 * factory's asInterface, and installService registers the hook under the same name. addHooks adds
 * three call-argument hooks after the base ones, and isEnabled reports false.
 */
package com.elvero.ipc;

class CachedServiceWrapper extends BaseHook {
    public CachedServiceWrapper() {
        super(ServiceManagerHolder.get().getService(serviceName()));
    }

    private static String serviceName() {
        return BuildVersionCheck.isNewApi() ? Refactors.decode("", "") : Refactors.decode("", "");
    }

    @Override
    protected void installService(Object proxy, Object service) {
        addService(serviceName());
    }

    @Override
    protected Object createService() {
        return AidlStubFactory.get().asInterface(ServiceManagerHolder.get().getService(serviceName()));
    }

    @Override
    protected void addHooks() {
        super.addHooks();
        addHook(new ServiceCallArgs(Refactors.decode("", ""), 0));
        addHook(new ServiceCallArgs(Refactors.decode("", ""), null));
        addHook(new ServiceCallArgs(Refactors.decode("", ""), new int[0]));
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
