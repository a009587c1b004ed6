package com.elvero.ipc;

/** A service connection that an activity record holds. */
public final class ServiceConnectionRecord {
}
