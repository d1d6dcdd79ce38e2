/*
 * Tests AltaRioBilling, AltaRioAppUpdate and AltaRioGoogleAuth against the real Play libraries
 * under Robolectric. Play services and the Play Store are absent, so many calls end in the
 * libraries' unavailable or error answers. Purchase results are delivered directly: the plugin's
 * private pendingPurchaseCall is set by reflection and onPurchasesUpdated is called. APK updates
 * go through the DownloadManager shadow, and RunApp.download finishes them with APK files from
 * src/test/resources/update.
 */
package com.altario.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Billing, app update and Google sign-in against the real Play libraries, with Play absent. */
public class PlayJobsTest extends AppTest {
  /**
   * Tests reuse this line with the URL blanked or with https swapped for http.
   */
  private static final String APK_URL = "{pluginId:'AltaRioAppUpdate',methodName:'installApkUpdate',options:{url:'https://example.com/altario.apk'}}";

  /**
   * Plants a waiting PluginCall with callback id purchase-call, then reports a purchase result.
   * Each use replaces the field, so each result settles a fresh call. Returns what after()
   * printed.
   */
  private String purchaseUpdate(int responseCode, Purchase... purchases) throws Exception {
    AltaRioBillingPlugin billing = (AltaRioBillingPlugin) app.activity.getBridge().getPlugin("AltaRioBilling").getInstance();
    Field pending = AltaRioBillingPlugin.class.getDeclaredField("pendingPurchaseCall");
    pending.setAccessible(true);
    pending.set(billing, new PluginCall(app.handler(), "AltaRioBilling", "purchase-call", "purchase", new JSObject()));
    billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(responseCode).build(),
      purchases.length == 0 ? Collections.emptyList() : Arrays.asList(purchases));
    return app.after();
  }

  @Test
  public void purchaseNeedsProductAndReachesTheLibrary() throws Exception {
    app.launch();
    // A blank productId is rejected before the library is reached; a real one reaches
    // BillingClient, which reports it is unavailable.
    has(app.line("{pluginId:'AltaRioBilling',methodName:'purchase',options:{productId:' '}}"), "Google Play product ID is required.");
    has(app.line("{pluginId:'AltaRioBilling',methodName:'purchase',options:{productId:'altario_pro',familyId:'f',accountId:'a'}}"),
      "`success`:false,`error`:{`message`:`Billing service unavailable on device.`}");
  }

  @Test
  public void purchaseUpdatesSettleTheWaitingCall() throws Exception {
    app.launch();
    // The purchaseUpdated listener makes the purchase also reach the page as an event, seen as the
    // `addListener` answer in the output.
    app.line("{pluginId:'AltaRioBilling',methodName:'addListener',options:{eventName:'purchaseUpdated'}}");
    // purchaseState 1 and acknowledged true are expected back unchanged, together with store
    // google-play.
    Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.altario.app\",\"productIds\":[\"altario_pro\"],"
      + "\"purchaseToken\":\"token-1\",\"purchaseState\":1,\"acknowledged\":true}", "signature");
    String out = purchaseUpdate(BillingResponseCode.OK, purchase);
    has(out, "`callbackId`:`purchase-call`", "{`store`:`google-play`,`productId`:`altario_pro`,`purchaseToken`:`token-1`,"
      + "`orderId`:`GPA.1`,`packageName`:`com.altario.app`,`purchaseState`:1,`acknowledged`:true}", "`methodName`:`addListener`");
    // Cancelled, OK with no purchases, and any other error each settle the call with their own
    // message.
    has(purchaseUpdate(BillingResponseCode.USER_CANCELED), "Purchase was cancelled.");
    has(purchaseUpdate(BillingResponseCode.OK), "Google Play returned no purchase.");
    has(purchaseUpdate(BillingResponseCode.ERROR), "Google Play purchase failed.");
  }

  @Test
  public void restoreAnswersWithTheLibrary() throws Exception {
    app.launch();
    has(app.line("{pluginId:'AltaRioBilling',methodName:'restorePurchases'}"), "`message`:`Billing service unavailable on device.`");
  }

  @Test
  public void manageSubscriptionsOpensPlay() throws Exception {
    app.launch();
    // With a product the subscriptions URL carries package and sku; a blank productId leaves sku
    // off, so component follows directly after the package.
    has(app.line("{pluginId:'AltaRioBilling',methodName:'manageSubscriptions',options:{productId:'altario_pro'}}"),
      "action=android.intent.action.VIEW data=https://play.google.com/store/account/subscriptions?package=com.altario.app&sku=altario_pro ");
    has(app.line("{pluginId:'AltaRioBilling',methodName:'manageSubscriptions',options:{productId:' '}}"),
      "data=https://play.google.com/store/account/subscriptions?package=com.altario.app component");
  }

  @Test
  public void installIdentity() throws Exception {
    app.launch();
    has(app.line("{pluginId:'AltaRioAppUpdate',methodName:'getInstallIdentity'}"),
      "{`appId`:`com.altario.app`,`packageName`:`com.altario.app`,`versionCode`:1,`versionName`:`1.0`}");
  }

  @Test
  public void playUpdateWithoutPlay() throws Exception {
    app.launch();
    // With no Play Store the status check reports unavailable, and startPlayUpdate fails with the
    // library's install error.
    has(app.line("{pluginId:'AltaRioAppUpdate',methodName:'getPlayUpdateStatus'}"),
      "`supported`:false,`status`:`unavailable`", "`updateAvailable`:false", "The Play Store app is either not installed");
    has(app.line("{pluginId:'AltaRioAppUpdate',methodName:'startPlayUpdate'}"),
      "`success`:false,`error`:{`message`:`Google Play update check failed: -9: Install Error(-9)");
  }

  @Test
  public void apkUpdateInstallsOnlyThisApp() throws Exception {
    app.launch();
    app.line("{permissions:{'android.permission.REQUEST_INSTALL_PACKAGES':true}}");
    has(app.line(APK_URL), "`status`:`download-started`");
    has(app.line("{download:'src/test/resources/update/this-app.apk'}"), "activity started: action=android.intent.action.VIEW data=content://");
  }

  @Test
  public void apkUpdateRules() throws Exception {
    app.launch();
    app.line("{permissions:{'android.permission.REQUEST_INSTALL_PACKAGES':false}}");
    // The checks run in order: a blank URL, then a non-HTTPS URL, then the missing permission,
    // which opens the unknown-sources settings.
    has(app.line(APK_URL.replace("https://example.com/altario.apk", " ")), "AltaRio update URL is missing.");
    has(app.line(APK_URL.replace("https", "http")), "AltaRio app updates must use a secure HTTPS URL.");
    has(app.line(APK_URL), "`status`:`permission-required`",
      "activity started: action=android.settings.MANAGE_UNKNOWN_APP_SOURCES data=package:com.altario.app");
    // None of the rejected calls enqueued a download.
    assertEquals(0, shadowOf(app.app.getSystemService(DownloadManager.class)).getRequestCount());
    app.line("{permissions:{'android.permission.REQUEST_INSTALL_PACKAGES':true}}");
    app.line(APK_URL);
    // A downloaded APK for another app is not installed.
    hasNot(app.line("{download:'src/test/resources/update/other-app.apk'}"), "activity started");
    app.line(APK_URL);
    // The second download goes to a fresh file, because RunApp.download never overwrites the
    // earlier one.
    has(app.line("{download:'src/test/resources/update/this-app.apk'}"), "activity started: action=android.intent.action.VIEW");
  }

  @Test
  public void signInStartsTheAccountPicker() throws Exception {
    app.launch();
    // An empty clientId is refused before Play services is called.
    has(app.line("{pluginId:'AltaRioGoogleAuth',methodName:'signIn',options:{clientId:''}}"), "Google sign-in is not configured yet.");
    String signIn = "{pluginId:'AltaRioGoogleAuth',methodName:'signIn',options:{clientId:'client-1'}}";
    has(app.line(signIn), "answer: pending", "component=com.google.android.gms.auth.api.signin.internal.SignInHubActivity");
    // resultCode 0 is RESULT_CANCELED; RunApp adds the cancelled status that the account picker
    // would return.
    has(app.line("{activityResult:{resultCode:0}}"), "`message`:`Google sign-in was cancelled.`");
  }

  @Test
  public void signInResults() throws Exception {
    app.launch();
    String signIn = "{pluginId:'AltaRioGoogleAuth',methodName:'signIn',options:{clientId:'client-1'}}";
    app.line(signIn);
    // A default account carries no id token, so sign-in fails even on RESULT_OK.
    app.activityResult(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
    has(app.after(), "Google sign-in did not return an account token.");
    app.line(signIn);
    // RESULT_OK with no data produces the message `8:`.
    app.activityResult(Activity.RESULT_OK, null);
    has(app.after(), "`message`:`8:`");
  }
}
