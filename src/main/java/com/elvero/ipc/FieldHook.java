/*
 * Base for hooks that replace an object held in a framework field; it passes null to BaseHook in
 * place of a binder.
 */
package com.elvero.ipc;

/**
 * A hook whose proxy takes the place of a service object held in a framework field (see
 * {@link VirtualDisplayHook}); it publishes no binder.
 */
public abstract class FieldHook extends BaseHook {
    protected FieldHook() {
        super(null);
    }
}
