/*
 * Runs the app under Robolectric and scripts both the page and the phone, printing a transcript
 * that the JobsTest classes match. launch builds MainActivity. Each line() dispatches one JSON
 * object to a handler that posts a bridge call, sends an intent, answers permissions, returns an
 * activity result, finishes a download, loads health records or raises a WebView media request.
 * Every line then ends in after(), which idles the main looper and prints only what changed since
 * the previous line. Between lines it keeps shared state: callback ids already answered, the
 * notifications and alarms seen last time, the last script evaluated in the page, and the last
 * activity started for a result.
 */
package com.altario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;

import com.altario.stubs.ShadowHealthConnectManager;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as the phone does, then plays the web page's and the phone's part: each line
 * of the input file (one JSON object) is done in order, and what the app answers and does is printed.
 * mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dinput=<file>
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  /**
   * Robolectric records permission dialogs as started-for-result intents with this action; after()
   * skips them so that lastForResult holds only real activities.
   */
  private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * Collects print() output until after() returns and clears it.
   */
  private final StringBuilder out = new StringBuilder();
  /**
   * Callback ids seen in window.Capacitor.fromNative scripts; call() stops waiting once its own id
   * appears.
   */
  private final Set<String> answered = new HashSet<>();
  /**
   * Notifications active at the previous after(); only new or replaced ones are printed, and ids
   * that disappear are printed as cancelled.
   */
  private final Map<Integer, Notification> shown = new HashMap<>();
  /**
   * Alarms scheduled at the previous after(), so each alarm is printed once.
   */
  private final Set<ScheduledAlarm> alarms = new HashSet<>();
  /**
   * Widget ids bound by intent(); the next after() clicks their views and then clears the list.
   */
  private final List<Integer> updatedWidgets = new ArrayList<>();
  /**
   * Incremented per call, so callback ids run 1, 2, 3 for the life of this instance.
   */
  private int callbackId;
  /**
   * Compared by identity, so only a newly evaluated script is printed.
   */
  private String lastScript;
  /**
   * The permission request already answered; permissions() answers each request at most once.
   */
  private ShadowActivity.PermissionsRequest answeredPermissions;
  /**
   * Set by after() and consumed by activityResult().
   */
  private ShadowActivity.IntentForResult lastForResult;

  @Test
  public void run() throws Exception {
    // Input lines run in file order; blank lines are skipped.
    System.out.print(launch());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
      if (!line.trim().isEmpty()) System.out.print(line(line));
    }
  }

  /** Starts MainActivity as the phone's launcher does. */
  String launch() throws Exception {
    return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
  }

  /** Starts MainActivity with the given intent; prints the registered plugins. */
  String launch(Intent intent) throws Exception {
    // Called before building the activity, so each launch starts from ShadowHealthConnectManager's
    // reset state.
    ShadowHealthConnectManager.reset();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // Bridge keeps its plugins in a private map read by reflection; the TreeSet prints the ids
    // sorted.
    Field plugins = Bridge.class.getDeclaredField("plugins");
    plugins.setAccessible(true);
    print("launched: plugins=" + new TreeSet<>(((Map<?, ?>) plugins.get(activity.getBridge())).keySet()));
    return after();
  }

  /** Does one input line and returns what it printed. */
  String line(String line) {
    try {
      JSONObject json = new JSONObject(line);
      // The first key found decides the kind of line. Any exception becomes an error line, and
      // after() still runs, so a bad line never stops the run.
      if (json.has("pluginId")) {
        call(json.getString("pluginId"), json.getString("methodName"), json.optJSONObject("options"));
      } else if (json.has("intent")) {
        intent(json.getJSONObject("intent"));
      } else if (json.has("permissions")) {
        permissions(json.getJSONObject("permissions"));
      } else if (json.has("activityResult")) {
        activityResult(json.getJSONObject("activityResult").getInt("resultCode"), null);
      } else if (json.has("download")) {
        download(json.getString("download"));
      } else if (json.has("healthRecords")) {
        healthRecords(json.getJSONArray("healthRecords"));
      } else if (json.has("mediaRequest")) {
        mediaRequest(strings(json.getJSONArray("mediaRequest")));
      } else {
        print("error: unknown line " + line);
      }
    } catch (Exception error) {
      print("error: " + error);
    }
    return after();
  }

  /** Posts the call as the page does, and waits, at most ten seconds, for its answer or for a dialog it opens. */
  void call(String pluginId, String methodName, JSONObject options) throws Exception {
    String id = String.valueOf(++callbackId);
    // Missing options are sent as an empty object, as the page does.
    JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", options == null ? new JSONObject() : options);
    ShadowActivity shadow = shadowOf(activity);
    // Kept before posting, so a dialog opened by this call shows up as a different request object.
    ShadowActivity.PermissionsRequest dialog = shadow.getLastRequestedPermission();
    handler().postMessage(message.toString());
    // Up to 1000 rounds of idling and a 10 ms sleep, about ten seconds. It stops early on an
    // answer, a new permission request or an activity started for a result.
    for (int i = 0; i < 1000 && !answered.contains(id); i++) {
      idle();
      if (shadow.getLastRequestedPermission() != dialog || shadow.peekNextStartedActivityForResult() != null) break;
      if (!answered.contains(id)) Thread.sleep(10);
    }
    // A dialog is open only once the plugin thread has left requestPermissions: wait for its task to end.
    CountDownLatch done = new CountDownLatch(1);
    // A task queued on the bridge's executor counts the latch down. await gives up after ten
    // seconds, and the result is not checked.
    activity.getBridge().execute(done::countDown);
    done.await(10, TimeUnit.SECONDS);
    // Runs what the plugin task posted to the main looper before the answer is checked.
    idle();
    if (!answered.contains(id)) print("answer: pending");
  }

  void intent(JSONObject json) throws Exception {
    // Class names are relative to com.altario.app.
    Class<?> target = Class.forName("com.altario.app." + json.getString("class"));
    Intent intent = new Intent(json.optString("action", null)).setClass(app, target);
    JSONObject extras = json.optJSONObject("extras");
    // JSON values become typed extras: arrays become int[], so they must hold integers; numbers
    // and booleans keep their type, and anything else becomes a string.
    for (String key : extras == null ? new ArrayList<String>() : iterable(extras.keys())) {
      Object value = extras.get(key);
      if (value instanceof JSONArray) {
        JSONArray array = (JSONArray) value;
        int[] ints = new int[array.length()];
        for (int i = 0; i < ints.length; i++) ints[i] = array.getInt(i);
        intent.putExtra(key, ints);
      } else if (value instanceof Integer) {
        intent.putExtra(key, (int) (Integer) value);
      } else if (value instanceof Long) {
        intent.putExtra(key, (long) (Long) value);
      } else if (value instanceof Double) {
        intent.putExtra(key, (double) (Double) value);
      } else if (value instanceof Boolean) {
        intent.putExtra(key, (boolean) (Boolean) value);
      } else {
        intent.putExtra(key, String.valueOf(value));
      }
    }
    // Ids are bound to the target provider before the broadcast, so AppWidgetManager holds views
    // for them afterwards.
    if (AppWidgetProvider.class.isAssignableFrom(target)) {
      // The phone only updates widgets that are placed.
      for (int widgetId : intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, new ComponentName(app, target));
        updatedWidgets.add(widgetId);
      }
    }
    // Receivers get a broadcast, the running MainActivity gets onNewIntent, and any other activity
    // is built fresh, with every TextView printed.
    if (BroadcastReceiver.class.isAssignableFrom(target)) {
      app.sendBroadcast(intent);
    } else if (target == MainActivity.class) {
      controller.newIntent(intent);
    } else {
      Activity started = Robolectric.buildActivity(target.asSubclass(Activity.class), intent).setup().get();
      texts(started.getWindow().getDecorView());
    }
  }

  /** The person's answer to the open permission dialog, or the phone's settings when none is open. */
  void permissions(JSONObject answers) throws Exception {
    for (String permission : iterable(answers.keys())) {
      boolean allowed = answers.getBoolean(permission);
      // Installing packages is not a runtime permission, so it is set through the package
      // manager's canRequestPackageInstalls.
      if (permission.equals("android.permission.REQUEST_INSTALL_PACKAGES")) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
      } else if (allowed) {
        shadowOf(app).grantPermissions(permission);
      } else {
        shadowOf(app).denyPermissions(permission);
      }
    }
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // With no new dialog open, the line only changes the phone's settings.
    if (request == null || request == answeredPermissions) return;
    answeredPermissions = request;
    // Each result is read back from the grant state just set, so a permission missing from the
    // line keeps its earlier state.
    int[] results = new int[request.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
    }
    Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    // Delivered under the framework's requestPermissions key, so the activity handles it as a real
    // dialog result.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
  }

  /** The answer of the last activity the app started for a result. */
  void activityResult(int resultCode, Intent data) {
    ShadowActivity.IntentForResult request = lastForResult;
    // Cleared first, so a second answer to the same activity reports an error.
    lastForResult = null;
    if (request == null) {
      print("error: no activity was started for a result");
      return;
    }
    if (data == null && resultCode == Activity.RESULT_CANCELED && request.intent.getComponent() != null
      && request.intent.getComponent().getClassName().endsWith(".SignInHubActivity")) {
      // Play services' account picker answers a person backing out with the cancelled status.
      data = new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    }
    shadowOf(activity).receiveResult(request.intent, resultCode, data);
  }

  /** The download service finishing the app's last download with the bytes of the given file. */
  void download(String path) throws Exception {
    DownloadManager manager = app.getSystemService(DownloadManager.class);
    // Treats the request count minus one as the id of the latest request.
    long id = shadowOf(manager).getRequestCount() - 1;
    DownloadManager.Request request = shadowOf(manager).getRequest(id);
    File destination = new File(shadowOf(request).getDestination().getPath());
    destination.getParentFile().mkdirs();
    // Like the phone's download service, never write over a file: take the next free <name>-<n><.ext>.
    String name = destination.getName();
    // Worked example: if update.apk exists the file becomes update-1.apk, then update-2.apk; a
    // name without a dot gets -1 at its end.
    int dot = name.contains(".") ? name.lastIndexOf('.') : name.length();
    for (int n = 1; destination.exists(); n++) {
      destination = new File(destination.getParentFile(), name.substring(0, dot) + "-" + n + name.substring(dot));
    }
    // The request is pointed at the chosen file so that the app reads the bytes actually copied.
    request.setDestinationUri(Uri.fromFile(destination));
    Files.copy(Paths.get(path), destination.toPath());
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    // The completion broadcast carries the download id and is limited to this package.
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
      .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.getPackageName()));
  }

  /** Puts records into the Health Connect stand-in, built with the framework's own builders. */
  void healthRecords(JSONArray records) throws Exception {
    for (int i = 0; i < records.length(); i++) {
      JSONObject json = records.getJSONObject(i);
      // optString gives an empty string when id or origin is absent.
      Metadata metadata = new Metadata.Builder().setId(json.optString("id"))
        .setDataOrigin(new DataOrigin.Builder().setPackageName(json.optString("origin")).build()).build();
      Instant start = Instant.parse(json.getString("start"));
      Instant end = Instant.parse(json.getString("end"));
      switch (json.getString("type")) {
        case "ExerciseSession":
          ShadowHealthConnectManager.putRecords(new ExerciseSessionRecord.Builder(metadata, start, end, json.getInt("exerciseType"))
            .setTitle(json.optString("title", null)).setNotes(json.optString("notes", null)).build());
          break;
        case "Steps":
          ShadowHealthConnectManager.putRecords(new StepsRecord.Builder(metadata, start, end, json.getLong("count")).build());
          break;
        case "TotalCaloriesBurned":
          ShadowHealthConnectManager.putRecords(new TotalCaloriesBurnedRecord.Builder(metadata, start, end,
            Energy.fromCalories(json.getDouble("kcal") * 1000)).build());
          break;
        case "Distance":
          ShadowHealthConnectManager.putRecords(new DistanceRecord.Builder(metadata, start, end,
            Length.fromMeters(json.getDouble("meters"))).build());
          break;
        case "HeartRate":
          List<HeartRateRecord.HeartRateSample> samples = new ArrayList<>();
          JSONArray array = json.getJSONArray("samples");
          for (int j = 0; j < array.length(); j++) {
            samples.add(new HeartRateRecord.HeartRateSample(array.getJSONObject(j).getLong("bpm"),
              Instant.parse(array.getJSONObject(j).getString("time"))));
          }
          ShadowHealthConnectManager.putRecords(new HeartRateRecord.Builder(metadata, start, end, samples).build());
          break;
        // An unknown type is printed, and the remaining records in the array are still loaded.
        default:
          print("error: unknown record type " + json.getString("type"));
      }
    }
  }

  /** The page asking the WebView for the microphone or camera. */
  void mediaRequest(String[] resources) {
    ((ShadowWebView) shadowOf(webView())).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override
      public Uri getOrigin() {
        // Every media request reports the same page origin.
        return Uri.parse("https://localhost/");
      }

      @Override
      public String[] getResources() {
        return resources;
      }

      @Override
      public void grant(String[] granted) {
        print("media: granted " + Arrays.toString(granted));
      }

      @Override
      public void deny() {
        print("media: denied");
      }
    });
  }

  /** Idles the main looper, then prints what is new since the last line. */
  String after() {
    idle();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    Map<Integer, Notification> now = new HashMap<>();
    for (StatusBarNotification active : notifications.getActiveNotifications()) {
      now.put(active.getId(), active.getNotification());
    }
    for (Map.Entry<Integer, Notification> entry : now.entrySet()) {
      Notification notification = entry.getValue();
      // Compared by identity, so a notification posted again under the same id prints as new.
      if (shown.get(entry.getKey()) == notification) continue;
      List<CharSequence> actions = new ArrayList<>();
      for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
        actions.add(action.title);
      }
      print("notification: id=" + entry.getKey() + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
        + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " actions=" + actions);
    }
    for (Integer id : shown.keySet()) {
      if (!now.containsKey(id)) print("notification cancelled: id=" + id);
    }
    shown.clear();
    shown.putAll(now);
    // ScheduledAlarm equality decides which alarms are new since the previous call.
    List<ScheduledAlarm> scheduled = shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms();
    for (ScheduledAlarm alarm : scheduled) {
      if (alarms.contains(alarm)) continue;
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      // Times print in the system zone as LocalDateTime.toString, the form nextAt builds in the
      // tests.
      print("alarm: at=" + LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.triggerAtTime), ZoneId.systemDefault())
        + " action=" + intent.getAction() + " reminderId=" + intent.getStringExtra("reminderId"));
    }
    alarms.clear();
    alarms.addAll(scheduled);
    for (int widgetId : updatedWidgets) {
      clicks("widget " + widgetId + ": ", shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId));
    }
    updatedWidgets.clear();
    Intent started;
    // Drains every started activity, so each one is printed once.
    while ((started = shadowOf(app).getNextStartedActivity()) != null) {
      print("activity started: action=" + started.getAction() + " data=" + started.getData() + " component="
        + (started.getComponent() == null ? null : started.getComponent().getClassName()) + " extras=" + extras(started.getExtras()));
    }
    ShadowActivity.IntentForResult forResult;
    // Drains the for-result queue and keeps the last activity that is not a permission dialog.
    while (activity != null && (forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
      if (!PERMISSION_DIALOG.equals(forResult.intent.getAction())) lastForResult = forResult;
    }
    String printed = out.toString();
    out.setLength(0);
    return printed;
  }

  /** Runs the main looper's due tasks one by one, noting each script the app evaluates in the page. */
  void idle() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    do {
      // One task at a time, because the shadow keeps only the last evaluated script; two scripts
      // run in one batch would lose the first.
      if (!looper.isIdle()) looper.runOneTask();
      String script = webView() == null ? null : shadowOf(webView()).getLastEvaluatedJavascript();
      if (script != null && script != lastScript) {
        lastScript = script;
        String prefix = "window.Capacitor.fromNative(";
        if (script.startsWith(prefix)) {
          // Drops the prefix and the closing parenthesis; the regex then takes the callbackId
          // value from the JSON answer.
          String answer = script.substring(prefix.length(), script.length() - 1);
          answered.add(answer.replaceAll(".*\"callbackId\":\"([^\"]*)\".*", "$1"));
          print("answer: " + answer);
        } else {
          print("page: " + script);
        }
      }
    } while (!looper.isIdle());
  }

  /** Clicks each view of a widget that has a click action, and prints the intent it sends. */
  private void clicks(String prefix, View view) {
    // Only views with both an id and a click listener are clicked; the started activity is taken
    // straight after each click, so it matches that button.
    if (view.hasOnClickListeners() && view.getId() != View.NO_ID) {
      view.performClick();
      Intent intent = shadowOf(app).getNextStartedActivity();
      print(prefix + app.getResources().getResourceEntryName(view.getId()) + " -> "
        + (intent == null ? null : intent.getAction() + " " + extras(intent.getExtras())));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clicks(prefix, ((ViewGroup) view).getChildAt(i));
    }
  }

  private void texts(View view) {
    // Prints every TextView, depth first, in child order.
    if (view instanceof TextView) print("screen: " + ((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
    }
  }

  /** Capacitor's message handler, which the page posts its calls to. */
  MessageHandler handler() {
    // Looks up the object registered as androidBridge on the shadow WebView.
    return (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
  }

  WebView webView() {
    // Null before launch; idle() checks for this before reading scripts.
    return activity == null ? null : activity.getBridge().getWebView();
  }

  private static Map<String, Object> extras(Bundle bundle) {
    // A TreeMap sorts keys, and arrays print as their contents, giving output such as
    // {captureMode=camera, source=...}.
    Map<String, Object> extras = new TreeMap<>();
    for (String key : bundle == null ? new HashSet<String>() : bundle.keySet()) {
      Object value = bundle.get(key);
      extras.put(key, value instanceof int[] ? Arrays.toString((int[]) value)
        : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }
    return extras;
  }

  private static String[] strings(JSONArray array) throws Exception {
    String[] strings = new String[array.length()];
    for (int i = 0; i < strings.length; i++) strings[i] = array.getString(i);
    return strings;
  }

  private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
    List<T> list = new ArrayList<>();
    // Copies the keys first, so the callers' loops read from a list rather than the live iterator.
    iterator.forEachRemaining(list::add);
    return list;
  }

  void print(String line) {
    // Each entry ends with a newline, so tests can match whole lines by substring.
    out.append(line).append('\n');
  }
}
