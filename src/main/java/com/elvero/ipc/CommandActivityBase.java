/*
 * An activity started in a guest slot process to bring a clone up there. onCreate reads a
 * three-string command from its intent and attaches to the session manager, passing a fresh Binder
 * token as the guest callback. Only when it gets a record back does it install hooks, mark the
 * process as a guest, and hand the clone's context to the listener. A malformed command or a
 * refused attach simply finishes the activity.
 */
package com.elvero.ipc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.elvero.sdk.ElveRoCommandActivity;

import java.io.File;
import java.security.SecureRandom;

/**
 * The guest side: started by Android in a clone's process slot, binds the clone there and tells
 * the {@link GuestReadyListener}.
 */
public class CommandActivityBase extends Activity {

  /**
   * The launch command's extras. The three EXTRA_* keys are one and the same hidden string, so
   * the package, the user id and the command id travel together, in this order, under that key.
   */
  static String[] commandExtra(final String packageName, final int userId, final long commandId) {
    // ("pkg", 10, 42) gives {"pkg", "10", "42"}; onCreate parses indexes 1 and 2 back into
    // numbers.
    return new String[] {packageName, Integer.toString(userId), Long.toString(commandId)};
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final String[] command = getIntent().getStringArrayExtra(ElveRoCommandActivity.EXTRA_COMMAND_ID);
    if (command == null || command.length != 3) {
      finish();
      return;
    }
    final String packageName = command[0];
    final int userId;
    final long commandId;
    try {
      userId = Integer.parseInt(command[1]);
      commandId = Long.parseLong(command[2]);
    } catch (final NumberFormatException e) {
      finish();
      return;
    }
    // A new Binder for each launch serves as this guest's identity; the record keeps it as its
    // callback.
    final IBinder token = new Binder();
    final AppRecord record = AndroidEnv.getSessionManager().attach(packageName, userId, commandId,
        new IInterface() {
          @Override
          public IBinder asBinder() {
            return token;
          }
        });
    if (record == null) {
      finish();
      return;
    }
    // Hooks and the guest identity are set only after attach returns a record, so a refused launch
    // leaves the process unchanged.
    AndroidEnv.installHooks();
    AndroidEnv.setGuest(packageName, userId);
    final Context guestContext = bindContext(record);
    final GuestReadyListener listener = AndroidEnv.getInstance().getGuestReadyListener();
    if (listener != null) {
      listener.onGuestReady(packageName, record.processName, guestContext, userId);
    }
  }

  /** The clone's context: its package and application info, over its virtual dirs. */
  private Context bindContext(final AppRecord record) {
    // A fresh random 32-byte master is passed to refresh on each bind; nothing here keeps it
    // afterwards.
    final byte[] master = new byte[32];
    new SecureRandom().nextBytes(master);
    final PackageInfoHelper.PackageSource source = PackageInfoHelper.refresh(
        PackageInfoHelper.buildProfile(record.appInfo, record.userId), record, master);
    final PackageInfoHelper.PackageBundle bundle = PackageInfoHelper.buildBundle(source, record.pid);
    // Copies the record's ApplicationInfo, so the directory changes below don't touch the record's
    // own object.
    final ApplicationInfo appInfo = new ApplicationInfo(record.appInfo);
    appInfo.dataDir = bundle.manifest.dataDir;
    appInfo.deviceProtectedDataDir = bundle.manifest.protectedDataDir;
    appInfo.nativeLibraryDir = source.nativeLibraryDir;
    return new GuestContext(getApplicationContext(), appInfo);
  }

  private static final class GuestContext extends ContextWrapper {

    private final ApplicationInfo appInfo;

    GuestContext(final Context base, final ApplicationInfo appInfo) {
      super(base);
      this.appInfo = appInfo;
    }

    @Override
    public String getPackageName() {
      return appInfo.packageName;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
      return appInfo;
    }

    @Override
    public File getDataDir() {
      // The data directory is read from appInfo on each call, and files and cache sit under it: a
      // dataDir of /x gives /x/files and /x/cache. All other Context calls go to the base context.
      return new File(appInfo.dataDir);
    }

    @Override
    public File getFilesDir() {
      return new File(getDataDir(), "files");
    }

    @Override
    public File getCacheDir() {
      return new File(getDataDir(), "cache");
    }
  }
}
