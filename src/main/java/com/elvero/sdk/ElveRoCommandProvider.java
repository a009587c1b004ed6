package com.elvero.sdk;

import com.elvero.ipc.CommandProviderBase;

/**
 * Provider that handles ElveRo commands.
 */
public final class ElveRoCommandProvider extends CommandProviderBase {
}
