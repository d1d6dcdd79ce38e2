/*
 * Drives the assist features through RunApp: each test launches MainActivity, sends JSON lines for
 * page calls, intents, permission answers and WebView media requests, and matches the printed
 * transcript. The reminder tests depend on call order. Notification permission is either granted
 * before configureMealReminders or given as the answer to the dialog that call opens. Later
 * receiver intents then act on what that call stored. Expected alarm times come from nextAt, which
 * reads the machine's clock when the assertion is built.
 */
package com.altario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Launch, quick capture, AltaRioAssist, reminders, the widget, WebView media. */
public class AssistJobsTest extends AppTest {
  /**
   * Grants POST_NOTIFICATIONS; RunApp.permissions applies it to the phone's settings and also
   * answers any permission dialog still open.
   */
  private static final String NOTIFICATIONS = "{permissions:{'android.permission.POST_NOTIFICATIONS':true}}";
  /**
   * Four entries: breakfast enabled, lunch disabled, afternoon with a one-digit hour and no
   * enabled flag, and one with no id; the tests expect exactly one alarm from this list, for
   * breakfast.
   */
  private static final String REMINDERS = "{pluginId:'AltaRioAssist',methodName:'configureMealReminders',options:{reminders:["
    + "{id:'breakfast',time:'08:00',enabled:true},{id:'lunch',time:'12:30',enabled:false},{id:'afternoon',time:'7:30'},{time:'09:00'}]}}";

  /**
   * Builds an intent line for AltaRioReminderReceiver; for example reminder("SNOOZE_REMINDER",
   * "breakfast") sends action com.altario.app.action.SNOOZE_REMINDER with extra
   * reminderId=breakfast.
   */
  private static String reminder(String action, String id) {
    return "{intent:{action:'com.altario.app.action." + action + "',class:'AltaRioReminderReceiver',extras:{reminderId:'" + id + "'}}}";
  }

  /**
   * Next local occurrence of the time, in the LocalDateTime.toString form that RunApp.after
   * prints; at 09:15, nextAt(8, 0) is tomorrow at 08:00, while at 07:00 it is today at 08:00.
   */
  private static String nextAt(int hour, int minute) {
    LocalDateTime at = LocalDate.now().atTime(hour, minute);
    return (at.isAfter(LocalDateTime.now()) ? at : at.plusDays(1)).toString();
  }

  @Test
  public void launchRegistersPluginsChromeClientAndClearsReminders() throws Exception {
    // A notification with the id that reminder notifications use is posted before launch, so the
    // last assertion shows that launching clears it.
    NotificationManager notifications = app.app.getSystemService(NotificationManager.class);
    notifications.notify(4521, new Notification());
    // has() matches by contains, so only the alphabetical start of the sorted plugin list is
    // checked.
    has(app.launch(), "launched: plugins=[AltaRioAppUpdate, AltaRioAssist, AltaRioBilling, AltaRioGoogleAuth, AltaRioHealth,");
    assertTrue(((ShadowWebView) shadowOf(app.webView())).getWebChromeClient() instanceof AltaRioWebChromeClient);
    assertEquals(0, notifications.getActiveNotifications().length);
  }

  @Test
  public void quickCaptureAtLaunchLeavesActionAndEvent() throws Exception {
    // The launch intent says "Voice", yet the page event carries mode 'voice' and the pending
    // action is quick-capture-voice, so the mode arrives lowercased.
    has(app.launch(AltaRioAssistPlugin.quickCaptureIntent(app.app, "shortcut", "Voice")),
      "page: window.dispatchEvent(new CustomEvent('altario:nativeQuickCapture',{detail:{mode:'voice'}}))");
    has(app.line("{pluginId:'AltaRioAssist',methodName:'getPendingAction'}"), "`action`:`quick-capture-voice`");
  }

  @Test
  public void pendingActionIsAnsweredOnce() throws Exception {
    app.launch();
    // A QUICK_CAPTURE intent to the running activity with captureMode 'audio' is expected to
    // dispatch mode camera.
    has(app.line("{intent:{action:'com.altario.app.action.QUICK_CAPTURE',class:'MainActivity',extras:{captureMode:'audio'}}}"),
      "{detail:{mode:'camera'}}");
    // The first read returns the pending action and the second returns an empty action, so reading
    // consumes it.
    has(app.line("{pluginId:'AltaRioAssist',methodName:'getPendingAction'}"), "`action`:`quick-capture`");
    has(app.line("{pluginId:'AltaRioAssist',methodName:'getPendingAction'}"), "`action`:``");
  }

  @Test
  public void capabilities() throws Exception {
    app.launch();
    // Under Robolectric's defaults: version code 1, no widget pinning, no notification permission
    // and no exact alarms.
    has(app.line("{pluginId:'AltaRioAssist',methodName:'getCapabilities'}"), "`platform`:`android`,`appVersionCode`:1,",
      "`canPinQuickCaptureWidget`:false", "`notificationsPermissionGranted`:false", "`canScheduleExactAlarms`:false");
  }

  @Test
  public void pinWidgetFollowsTheLauncher() throws Exception {
    app.launch();
    String pin = "{pluginId:'AltaRioAssist',methodName:'requestPinQuickCaptureWidget'}";
    has(app.line(pin), "`status`:`manual-widget-picker`");
    // The same request changes answer once the AppWidgetManager shadow reports that pinning is
    // supported.
    shadowOf(AppWidgetManager.getInstance(app.app)).setRequestPinAppWidgetSupported(true);
    has(app.line(pin), "`status`:`pin-requested`");
  }

  @Test
  public void remindersScheduleOnlyEnabledWellFormedOnes() throws Exception {
    app.launch();
    // Without POST_NOTIFICATIONS the call stays unanswered and opens the permission dialog; the
    // next line answers it.
    has(app.line(REMINDERS), "answer: pending", "REQUEST_PERMISSIONS_NAMES=[android.permission.POST_NOTIFICATIONS]");
    String out = app.line(NOTIFICATIONS);
    has(out, "`status`:`scheduled`", "alarm: at=" + nextAt(8, 0) + " action=com.altario.app.action.MEAL_REMINDER reminderId=breakfast");
    // Splitting on "alarm:" gives one more piece than there are matches, so exactly one alarm
    // gives two pieces and a count of 1.
    assertEquals(out, 1, out.split("alarm:").length - 1);
  }

  @Test
  public void deniedNotificationsStoreAndScheduleNothing() throws Exception {
    app.launch();
    app.line(REMINDERS);
    // Replacing true with false denies the dialog, and the later breakfast intent then shows no
    // notification because nothing was scheduled or stored.
    String out = app.line(NOTIFICATIONS.replace("true", "false"));
    has(out, "`status`:`permission-required`");
    hasNot(out, "alarm:");
    hasNot(app.line(reminder("MEAL_REMINDER", "breakfast")), "notification:");
  }

  @Test
  public void reminderAlarmNotifiesAndSetsNextDay() throws Exception {
    app.launch();
    // Permission is granted before configuring here, so configureMealReminders answers at once
    // instead of waiting on a dialog.
    app.line(NOTIFICATIONS);
    app.line(REMINDERS);
    // Firing breakfast both shows the notification with its three actions and schedules the next
    // 08:00 occurrence.
    has(app.line(reminder("MEAL_REMINDER", "breakfast")),
      "notification: id=4521 title=Meal capture reminder text=Want to capture your food now? actions=[Stop, Remind me in 15 minutes, Capture]",
      "alarm: at=" + nextAt(8, 0));
    // Lunch is disabled and dinner was never configured; neither shows a notification nor
    // schedules an alarm.
    String silent = app.line(reminder("MEAL_REMINDER", "lunch")) + app.line(reminder("MEAL_REMINDER", "dinner"));
    hasNot(silent, "notification:");
    hasNot(silent, "alarm:");
  }

  @Test
  public void snoozeAndStopCancelTheNotification() throws Exception {
    app.launch();
    app.line(NOTIFICATIONS);
    app.line(REMINDERS);
    app.line(reminder("MEAL_REMINDER", "breakfast"));
    // Snooze cancels the shown notification and schedules a new breakfast MEAL_REMINDER.
    String out = app.line(reminder("SNOOZE_REMINDER", "breakfast"));
    has(out, "notification cancelled: id=4521");
    Matcher alarm = Pattern.compile("alarm: at=(\\S+) action=com.altario.app.action.MEAL_REMINDER reminderId=breakfast").matcher(out);
    assertTrue(out, alarm.find());
    Duration ahead = Duration.between(LocalDateTime.now(), LocalDateTime.parse(alarm.group(1)));
    // toMinutes truncates, so a fifteen-minute snooze checked a few seconds later reads 14; the
    // range admits both values.
    assertTrue(ahead.toString(), ahead.toMinutes() >= 14 && ahead.toMinutes() <= 15);
    app.line(reminder("MEAL_REMINDER", "breakfast"));
    has(app.line(reminder("STOP_REMINDER", "breakfast")), "notification cancelled: id=4521");
    app.line(reminder("MEAL_REMINDER", "breakfast"));
    // A blank reminderId prints nothing at all: no cancellation and no alarm, so the breakfast
    // notification shown just before stays up.
    assertEquals("", app.line(reminder("STOP_REMINDER", " ")));
  }

  @Test
  public void bootReschedulesStoredEnabledReminders() throws Exception {
    app.launch();
    app.line(NOTIFICATIONS);
    app.line(REMINDERS);
    // BOOT_COMPLETED reschedules from what configureMealReminders stored, and again only the
    // enabled breakfast entry.
    String out = app.line("{intent:{action:'android.intent.action.BOOT_COMPLETED',class:'AltaRioReminderReceiver'}}");
    has(out, "alarm: at=" + nextAt(8, 0) + " action=com.altario.app.action.MEAL_REMINDER reminderId=breakfast");
    hasNot(out, "reminderId=lunch");
  }

  @Test
  public void widgetButtonsOpenQuickCapture() throws Exception {
    app.launch();
    // RunApp binds ids 7 and 8 to the provider, then clicks every button in each widget's views
    // and prints the intent it starts.
    has(app.line("{intent:{action:'android.appwidget.action.APPWIDGET_UPDATE',class:'QuickCaptureWidgetProvider',extras:{appWidgetIds:[7,8]}}}"),
      "widget 7: quick_capture_camera_button -> com.altario.app.action.QUICK_CAPTURE {captureMode=camera, source=quick-capture-widget-camera}",
      "widget 8: quick_capture_voice_button -> com.altario.app.action.QUICK_CAPTURE {captureMode=voice, source=quick-capture-widget-voice}");
    // Request codes are the widget id times ten plus 1 for camera and 2 for voice, so 71 is camera
    // for widget 7 and 82 is voice for widget 8. FLAG_NO_CREATE returns null unless an equal
    // PendingIntent already exists, so assertNotNull proves the provider created each one.
    for (int requestCode : new int[] { 71, 72, 81, 82 }) {
      String mode = requestCode % 10 == 1 ? "camera" : "voice";
      assertNotNull(PendingIntent.getActivity(app.app, requestCode,
        AltaRioAssistPlugin.quickCaptureIntent(app.app, "quick-capture-widget-" + mode, mode),
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
    }
  }

  @Test
  public void mediaRequestIsGrantedWhenHeldOrAllowed() throws Exception {
    app.launch();
    // Audio capture without RECORD_AUDIO opens the permission dialog instead of answering.
    has(app.line("{mediaRequest:['android.webkit.resource.AUDIO_CAPTURE']}"),
      "REQUEST_PERMISSIONS_NAMES=[android.permission.RECORD_AUDIO]");
    // A video request made while the audio request waits is denied at once.
    has(app.line("{mediaRequest:['android.webkit.resource.VIDEO_CAPTURE']}"), "media: denied");
    // Granting RECORD_AUDIO answers the waiting audio request, and a later audio request is
    // granted without a dialog.
    has(app.line("{permissions:{'android.permission.RECORD_AUDIO':true}}"), "media: granted [android.webkit.resource.AUDIO_CAPTURE]");
    has(app.line("{mediaRequest:['android.webkit.resource.AUDIO_CAPTURE']}"), "media: granted [android.webkit.resource.AUDIO_CAPTURE]");
  }

  @Test
  public void mediaRequestIsDeniedWholeOrLeftToTheBridge() throws Exception {
    app.launch();
    app.line("{mediaRequest:['android.webkit.resource.AUDIO_CAPTURE','android.webkit.resource.VIDEO_CAPTURE']}");
    // One of the two permissions is refused, so the whole mixed request is denied rather than
    // partly granted.
    has(app.line("{permissions:{'android.permission.RECORD_AUDIO':true,'android.permission.CAMERA':false}}"), "media: denied");
    // MIDI_SYSEX has no matching app permission and is granted as requested.
    has(app.line("{mediaRequest:['android.webkit.resource.MIDI_SYSEX']}"), "media: granted [android.webkit.resource.MIDI_SYSEX]");
    // REMINDERS opens a notification dialog that is left unanswered; a video request made after it
    // is denied.
    app.line(REMINDERS);
    has(app.line("{mediaRequest:['android.webkit.resource.VIDEO_CAPTURE']}"), "media: denied");
  }
}
