package com.altario.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launchRegistersPluginsAndChromeClient() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    for (String name : new String[] { "AltaRioBilling", "AltaRioHealth", "AltaRioAppUpdate", "AltaRioAssist", "AltaRioGoogleAuth" }) {
      assertNotNull(name, activity.getBridge().getPlugin(name));
    }
    assertTrue(((ShadowWebView) shadowOf(activity.getBridge().getWebView())).getWebChromeClient() instanceof AltaRioWebChromeClient);
  }
}
