package com.elvero.ipc;

import android.app.job.JobService;
import android.content.pm.ServiceInfo;

/** Creates a clone's components inside its guest process. */
public final class ComponentFactory {

  private static final ComponentFactory INSTANCE = new ComponentFactory();

  private ComponentFactory() {
  }

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  public JobService createJobService(final ServiceInfo serviceInfo) {
    throw new UnsupportedOperationException("ComponentFactory.createJobService: issue 6");
  }
}
