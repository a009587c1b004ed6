package com.elvero.ipc;

/**
 * Reflection proxy for {@code IWifiManager}.
 */
@ReflectClass("android.net.wifi.IWifiManager")
public interface WifiManagerService {
}
