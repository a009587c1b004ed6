package com.elvero.ipc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the framework class a mirror interface stands for (read by {@link ClassInstanceFactory}). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MirrorClass {
    /** The class's binary name ({@code $} before a nested class). */
    String value();
}
