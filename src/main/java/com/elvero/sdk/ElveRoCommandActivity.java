/*
 * Adds three public string constants, named as extras for package, user id and command id, to the
 * command handling it inherits from CommandActivityBase.
 */
package com.elvero.sdk;

import com.elvero.ipc.CommandActivityBase;
import com.elvero.ipc.StringDecryptor;

/**
 * Activity that handles ElveRo commands.
 */
public final class ElveRoCommandActivity extends CommandActivityBase {
    public static final String EXTRA_PACKAGE = StringDecryptor.decrypt("", "");
    public static final String EXTRA_USER_ID = StringDecryptor.decrypt("", "");
    public static final String EXTRA_COMMAND_ID = StringDecryptor.decrypt("", "");
}
