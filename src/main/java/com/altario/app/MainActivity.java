/*
 * Hosts the app's web UI through the Capacitor bridge and connects native entry points to it.
 * Native plugins are registered before super.onCreate, and the custom chrome client is installed
 * after it, once the bridge exists. Reminder notifications are cleared on create, new intent and
 * resume. A quick-capture launch is recorded through AltaRioAssistPlugin and then announced to the
 * page as an 'altario:nativeQuickCapture' DOM event.
 */
package com.altario.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate, so the soft input mode is already set when the window content is
    // created.
    applyHuaweiKeyboardMitigation();
    // Capacitor collects registered plugins when super.onCreate builds the bridge, so every
    // registerPlugin call has to come before it.
    registerPlugin(AltaRioBillingPlugin.class);
    registerHealthConnectPluginIfAvailable();
    registerPlugin(AltaRioAppUpdatePlugin.class);
    registerPlugin(AltaRioAssistPlugin.class);
    registerPlugin(AltaRioGoogleAuthPlugin.class);
    super.onCreate(savedInstanceState);
    AltaRioAssistPlugin.clearActiveReminderNotifications(this);
    // getBridge() is only usable after super.onCreate, so this cannot move above it.
    getBridge().getWebView().setWebChromeClient(new AltaRioWebChromeClient(getBridge()));
    handleNativeAssistIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent() calls return this launch rather than the
    // original one.
    setIntent(intent);
    AltaRioAssistPlugin.clearActiveReminderNotifications(this);
    handleNativeAssistIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    AltaRioAssistPlugin.clearActiveReminderNotifications(this);
  }

  private void registerHealthConnectPluginIfAvailable() {
    // The health plugin is registered only on API 34 and above, and it is loaded by name so a
    // build without that class still starts.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return;
    }
    try {
      Class<?> pluginClass = Class.forName("com.altario.app.AltaRioHealthPlugin");
      if (Plugin.class.isAssignableFrom(pluginClass)) {
        registerPlugin(pluginClass.asSubclass(Plugin.class));
      }
    } catch (ClassNotFoundException ignored) {
      // The health plugin class is optional; skip registration when absent.
    }
  }

  private void handleNativeAssistIntent(Intent intent) {
    // Only the quick-capture action is handled; a normal launcher intent or a null intent returns
    // here.
    if (intent == null || !"com.altario.app.action.QUICK_CAPTURE".equals(intent.getAction())) {
      return;
    }
    String captureMode = AltaRioAssistPlugin.normalizeCaptureMode(intent.getStringExtra("captureMode"));
    // The capture is recorded before the web view check, so it is still marked pending when no
    // event can be dispatched.
    AltaRioAssistPlugin.markPendingQuickCapture(
      this,
      intent.getStringExtra("source"),
      captureMode
    );
    if (getBridge() == null || getBridge().getWebView() == null) {
      return;
    }
    // Any normalized mode other than "voice" is sent as camera.
    String detail = "voice".equals(captureMode)
      ? "{detail:{mode:'voice'}}"
      : "{detail:{mode:'camera'}}";
    // Posting queues the dispatch on the web view's thread instead of evaluating script directly
    // from this callback.
    getBridge().getWebView().post(() ->
      getBridge().getWebView().evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('altario:nativeQuickCapture'," +
          detail +
        "))",
        null
      )
    );
  }

  private void applyHuaweiKeyboardMitigation() {
    if (!isHuaweiLikeDevice()) {
      return;
    }
    // Huawei/Honor devices pan the window instead of resizing it for the keyboard.
    getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  private boolean isHuaweiLikeDevice() {
    String manufacturer = cleanDeviceName(Build.MANUFACTURER);
    String brand = cleanDeviceName(Build.BRAND);
    String device = cleanDeviceName(Build.DEVICE);
    String product = cleanDeviceName(Build.PRODUCT);
    // Matching is on lowercase substrings, so a brand of "HONOR" or a product such as "huawei_p30"
    // both qualify.
    return manufacturer.contains("huawei")
      || manufacturer.contains("honor")
      || brand.contains("huawei")
      || brand.contains("honor")
      || device.contains("huawei")
      || device.contains("honor")
      || product.contains("huawei")
      || product.contains("honor");
  }

  private String cleanDeviceName(String value) {
    // A null build field becomes an empty string, which never matches.
    return value == null ? "" : value.trim().toLowerCase();
  }
}
