// Stand-in for the WebView host's ServiceWorkerController: Robolectric has no WebView provider, so
// getInstance() would throw. It hands Capacitor's bridge a plain controller; no service worker runs here.
package com.altario.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
    }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }
}
