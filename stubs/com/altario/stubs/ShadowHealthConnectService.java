// Stand-in for the phone's "healthconnect" system service binder, so that the framework itself builds
// the HealthConnectManager that getSystemService returns; ShadowHealthConnectManager answers its calls.
package com.altario.stubs;

import android.os.Binder;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
public class ShadowHealthConnectService extends ShadowServiceManager {
  private static final IBinder HEALTH_CONNECT = new Binder();

  @Implementation
  protected static IBinder getService(String name) {
    return "healthconnect".equals(name) ? HEALTH_CONNECT : ShadowServiceManager.getService(name);
  }
}
