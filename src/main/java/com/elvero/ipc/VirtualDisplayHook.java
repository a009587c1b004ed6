/*
 * Hooks the display manager's binder field and, for createVirtualDisplay, rewrites the last
 * package argument before calling the real service. createService reads the current field value as
 * the service to wrap, and installService writes getProxy into that same field. isChanged compares
 * the field with the proxy by identity and returns true whenever they differ, for example after
 * something else resets the field.
 */
package com.elvero.ipc;

import java.lang.reflect.Method;

/**
 * Swaps the display manager's mDm binder for this hook's proxy.
 */
class VirtualDisplayHook extends FieldHook
{
    public VirtualDisplayHook() {
    }

    @HookedMethod(value = "createVirtualDisplay")
    public static class CreateVirtualDisplayHook extends MethodHook
    {
        @Override
        protected Object dispatch(Object service, Method method, Object[] args) throws Throwable
        {
            ArgumentRewriter.replaceLastPackage(args);
            // Calls the real service reflectively with the rewritten array; an exception the
            // service throws arrives wrapped in InvocationTargetException.
            return method.invoke(service, args);
        }

        @Override
        protected String getMethodName() {
            return StringDecryptor.decrypt("", "");
        }
    }

    @Override
    protected Object createService() {
        Object instance = DisplayManagerHolder.get().getInstance();
        // The holder is looked up twice, first for the display manager instance and then for that
        // instance, to read its binder field.
        return DisplayManagerHolder.get(instance).mDm();
    }

    @Override
    protected void installService(Object proxy, Object service) {
        DisplayManagerHolder.get(DisplayManagerHolder.get().getInstance())._set_mDm(getProxy());
    }

    @Override
    public boolean isChanged() {
        Object instance = DisplayManagerHolder.get().getInstance();
        // Compares by reference, so even an equal but distinct object in the field counts as
        // changed.
        return DisplayManagerHolder.get(instance).mDm() != getProxy();
    }
}
