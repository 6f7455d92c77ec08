package net.zenvalin.android.client.common;

import net.zenvalin.http.NetworkStatus;
import net.zenvalin.http.NetworkType;

/**
 * Helper class to get access to the networkStatus of this device if needed
 */
class DefaultNetworkStatus implements NetworkStatus {

  /**
   * Asks MediaUtils on every call; no value is cached here.
   */
  @Override
  public NetworkType getNetworkType() {
    return MediaUtils.getNetworkType();
  }
}
