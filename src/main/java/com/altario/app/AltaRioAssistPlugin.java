/*
 * Provides quick-capture entry points and daily meal-reminder notifications, both to the web layer
 * through Capacitor and to other components through static helpers that need only a Context. The
 * web side reads capabilities, takes a one-shot pending action, asks to pin the quick-capture
 * widget and sends a reminder list. configureMealReminders first obtains notification permission
 * on Tiramisu and later, then stores the list in SharedPreferences and schedules an alarm for each
 * enabled entry. notifyReminder shows a notification and re-arms the next day's alarm.
 * snoozeReminder and stopReminderNotification back the notification's actions, and
 * rescheduleAllReminders rebuilds the alarms from the stored list. Every notification id and
 * PendingIntent request code comes from notificationId plus a fixed offset per purpose.
 */
package com.altario.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "AltaRioAssist",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class AltaRioAssistPlugin extends Plugin {
    // Private preferences file holding both the one-shot pending action and the reminders JSON.
    static final String PREFS_NAME = "altario_assist";
    static final String PREF_PENDING_ACTION = "pendingAction";
    // Holds the reminder array exactly as the web app sent it; reminderById and
    // rescheduleAllReminders parse it again on each use.
    static final String PREF_REMINDERS = "reminders";
    static final String ACTION_REMINDER = "com.altario.app.action.MEAL_REMINDER";
    static final String EXTRA_CAPTURE_MODE = "captureMode";
    static final String ACTION_QUICK_CAPTURE = "com.altario.app.action.QUICK_CAPTURE";
    static final String ACTION_SNOOZE = "com.altario.app.action.SNOOZE_REMINDER";
    static final String ACTION_STOP = "com.altario.app.action.STOP_REMINDER";
    static final String EXTRA_REMINDER_ID = "reminderId";
    static final String EXTRA_SOURCE = "source";
    static final String CHANNEL_ID = "altario_meal_notifications";
    // Only reported to the web side through getCapabilities.
    static final int MIN_ASSIST_VERSION_CODE = 6;
    // notificationId adds 0..999 to this base, so notification ids fall in 4100..5099.
    private static final int NOTIFICATION_BASE_ID = 4100;

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject result = new JSObject();
        int versionCode = appVersionCode(getContext());
        result.put("platform", "android");
        result.put("appVersionCode", versionCode);
        result.put("nativeAssistVersion", 1);
        result.put("minAssistVersionCode", MIN_ASSIST_VERSION_CODE);
        result.put("hasQuickCaptureWidget", true);
        result.put("canPinQuickCaptureWidget", canRequestPinnedWidget(getContext()));
        result.put("canScheduleNotifications", true);
        result.put("canScheduleAlarms", false);
        result.put("supportsReminderActions", true);
        result.put("notificationsPermissionGranted", notificationsAllowed(getContext()));
        result.put("canScheduleExactAlarms", false);
        call.resolve(result);
    }

    @PluginMethod
    public void getPendingAction(PluginCall call) {
        SharedPreferences prefs = prefs(getContext());
        // Read and remove make the action one-shot: a second call returns "" until
        // markPendingQuickCapture stores a new one.
        String pendingAction = prefs.getString(PREF_PENDING_ACTION, "");
        prefs.edit().remove(PREF_PENDING_ACTION).apply();
        JSObject result = new JSObject();
        result.put("action", pendingAction);
        call.resolve(result);
    }

    @PluginMethod
    public void requestPinQuickCaptureWidget(PluginCall call) {
        // Below O the pin API does not exist, so the web side is told to send the user to the
        // launcher's widget picker; the same status covers launchers without pin support.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            JSObject result = new JSObject();
            result.put("status", "manual-widget-picker");
            call.resolve(result);
            return;
        }

        AppWidgetManager manager = getContext().getSystemService(AppWidgetManager.class);
        if (manager != null && manager.isRequestPinAppWidgetSupported()) {
            manager.requestPinAppWidget(new ComponentName(getContext(), QuickCaptureWidgetProvider.class), null, null);
            JSObject result = new JSObject();
            // Reports that the request was sent, not that the user added the widget.
            result.put("status", "pin-requested");
            call.resolve(result);
            return;
        }

        JSObject result = new JSObject();
        result.put("status", "manual-widget-picker");
        call.resolve(result);
    }

    @PluginMethod
    public void configureMealReminders(PluginCall call) {
        // Tiramisu and later need the runtime POST_NOTIFICATIONS grant; the call is kept and
        // continued in notificationsCallback after the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "notificationsCallback");
                return;
            }
        }
        configureRemindersFromCall(call);
    }

    @PermissionCallback
    private void notificationsCallback(PluginCall call) {
        // A denial resolves "permission-required" and leaves the stored reminders and alarms
        // untouched.
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("status", "permission-required");
            call.resolve(result);
            return;
        }
        configureRemindersFromCall(call);
    }

    // Order matters: alarms for the fixed ids breakfast, lunch and afternoon are cancelled before
    // the new list overwrites the stored one and is scheduled. A missing "reminders" key stores
    // "[]" and only cancels. The status is "scheduled" even when entries were skipped.
    private void configureRemindersFromCall(PluginCall call) {
        JSArray reminders = call.getArray("reminders", new JSArray());
        cancelKnownReminders(getContext());
        prefs(getContext()).edit().putString(PREF_REMINDERS, reminders.toString()).apply();
        ensureNotificationChannel(getContext());

        for (int i = 0; i < reminders.length(); i += 1) {
            try {
                JSONObject reminder = reminders.getJSONObject(i);
                // A reminder with no "enabled" key counts as enabled.
                if (!reminder.optBoolean("enabled", true)) {
                    continue;
                }
                scheduleDailyReminder(getContext(), reminder);
            } catch (JSONException ignored) {
                // Skip malformed reminder payloads from the web app.
            }
        }

        JSObject result = new JSObject();
        result.put("status", "scheduled");
        call.resolve(result);
    }

    static Intent quickCaptureIntent(Context context, String source) {
        // Camera is the default capture mode.
        return quickCaptureIntent(context, source, "camera");
    }

    static Intent quickCaptureIntent(Context context, String source, String captureMode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_QUICK_CAPTURE);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_CAPTURE_MODE, normalizeCaptureMode(captureMode));
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers this intent to it
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    static void markPendingQuickCapture(Context context, String source, String captureMode) {
        // Stores "quick-capture-voice" for voice and "quick-capture" otherwise, for
        // getPendingAction to take once.
        String action = "voice".equals(normalizeCaptureMode(captureMode)) ? "quick-capture-voice" : "quick-capture";
        prefs(context).edit()
            .putString(PREF_PENDING_ACTION, action)
            .apply();
    }

    // Case-insensitive, so "VOICE" becomes "voice"; anything else, including null, becomes
    // "camera".
    static String normalizeCaptureMode(String captureMode) {
        if ("voice".equalsIgnoreCase(captureMode)) return "voice";
        return "camera";
    }

    static void notifyReminder(Context context, String reminderId) {
        JSONObject reminder = reminderById(context, reminderId);
        // A reminder that was removed or disabled gets no notification and no re-arm, which ends
        // its daily chain.
        if (reminder == null || !reminder.optBoolean("enabled", true)) {
            return;
        }

        ensureNotificationChannel(context);
        // Offsets keep request codes apart. For id 4137, content, snooze and stop use 5137, 6137
        // and 7137, and since ids stay within 4100..5099 the +1000, +2000, +3000 ranges and the
        // alarm codes at +0 and +5000 never overlap, so FLAG_UPDATE_CURRENT cannot overwrite
        // another purpose's intent.
        int notificationId = notificationId(reminderId);
        PendingIntent contentIntent = PendingIntent.getActivity(
            context,
            notificationId + 1000,
            quickCaptureIntent(context, "meal-reminder"),
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
        PendingIntent snoozeIntent = PendingIntent.getBroadcast(
            context,
            notificationId + 2000,
            reminderActionIntent(context, ACTION_SNOOZE, reminderId),
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
        PendingIntent stopIntent = PendingIntent.getBroadcast(
            context,
            notificationId + 3000,
            reminderActionIntent(context, ACTION_STOP, reminderId),
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // The body tap and the "Capture" action share contentIntent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("Meal capture reminder")
            .setContentText("Want to capture your food now?")
            .setStyle(new NotificationCompat.BigTextStyle().bigText("Want to capture your food now? These are just helpers, not pressure."))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopIntent)
            .addAction(android.R.drawable.ic_popup_sync, "Remind me in 15 minutes", snoozeIntent)
            .addAction(android.R.drawable.ic_menu_camera, "Capture", contentIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When permission is missing, only the notification is skipped; the next day's alarm is
        // still armed below.
        if (manager != null && notificationsAllowed(context)) {
            manager.notify(notificationId, builder.build());
        }
        // setAndAllowWhileIdle fires once, so re-arming here keeps the reminder daily. Because the
        // time has passed, it lands on the next day.
        scheduleDailyReminder(context, reminder);
    }

    static void snoozeReminder(Context context, String reminderId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // Offset 5000 keeps the snooze alarm separate from the daily one at offset 0, so both can
        // be pending. It carries the same ACTION_REMINDER intent as the daily alarm.
        PendingIntent pendingIntent = reminderPendingIntent(context, reminderId, 5000);
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    // Removes the shown notification only; scheduled alarms stay.
    static void stopReminderNotification(Context context, String reminderId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.cancel(notificationId(reminderId));
    }

    static void clearActiveReminderNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Only these three fixed ids are cleared.
        String[] reminderIds = { "breakfast", "lunch", "afternoon" };
        for (String reminderId : reminderIds) {
            manager.cancel(notificationId(reminderId));
        }
    }

    static void rescheduleAllReminders(Context context) {
        try {
            // A parse error stops the whole loop, unlike configureRemindersFromCall, which skips
            // single bad entries.
            JSONArray reminders = new JSONArray(prefs(context).getString(PREF_REMINDERS, "[]"));
            for (int i = 0; i < reminders.length(); i += 1) {
                JSONObject reminder = reminders.getJSONObject(i);
                if (reminder.optBoolean("enabled", true)) {
                    scheduleDailyReminder(context, reminder);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    private static void scheduleDailyReminder(Context context, JSONObject reminder) {
        String reminderId = reminder.optString("id", "");
        String time = reminder.optString("time", "");
        // Requires an id and exactly two digits on each side of the colon, so "7:30" is skipped.
        // Ranges are not checked: Calendar's default lenient mode turns "25:00" into 01:00 the
        // next day.
        if (reminderId.isEmpty() || !time.matches("\\d{2}:\\d{2}")) return;

        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time that is now or already past today moves to tomorrow. At 09:00, "08:30" becomes
        // tomorrow 08:30. The <= also covers re-arming right after the alarm fires.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        PendingIntent pendingIntent = reminderPendingIntent(context, reminderId, 0);
        // Inexact but allowed during Doze. Scheduling with an equal PendingIntent replaces the
        // earlier alarm instead of adding one.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private static void cancelKnownReminders(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        String[] reminderIds = { "breakfast", "lunch", "afternoon" };
        for (String reminderId : reminderIds) {
            alarmManager.cancel(reminderPendingIntent(context, reminderId, 0));
            // Cancels the snooze alarm as well as the daily one for each fixed id.
            alarmManager.cancel(reminderPendingIntent(context, reminderId, 5000));
        }
    }

    // The same id, offset and action always give an equal PendingIntent, so cancel and
    // rescheduling hit the existing alarm.
    private static PendingIntent reminderPendingIntent(Context context, String reminderId, int requestOffset) {
        return PendingIntent.getBroadcast(
            context,
            notificationId(reminderId) + requestOffset,
            reminderActionIntent(context, ACTION_REMINDER, reminderId),
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    private static Intent reminderActionIntent(Context context, String action, String reminderId) {
        // Explicit component, so only this app's reminder receiver gets the broadcast; the
        // reminder id travels as an extra.
        Intent intent = new Intent(context, AltaRioReminderReceiver.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_REMINDER_ID, reminderId);
        return intent;
    }

    // Returns the first stored entry with a matching id, or null when none matches or the stored
    // JSON cannot be parsed.
    private static JSONObject reminderById(Context context, String reminderId) {
        try {
            JSONArray reminders = new JSONArray(prefs(context).getString(PREF_REMINDERS, "[]"));
            for (int i = 0; i < reminders.length(); i += 1) {
                JSONObject reminder = reminders.getJSONObject(i);
                if (reminderId.equals(reminder.optString("id", ""))) {
                    return reminder;
                }
            }
        } catch (JSONException ignored) {
            return null;
        }
        return null;
    }

    private static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from O onward. The channel is created only once, so a later change to its
        // name or importance here does not reach an existing channel.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Meal reminders",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("AltaRio meal capture reminder notifications.");
        manager.createNotificationChannel(channel);
    }

    private static boolean canRequestPinnedWidget(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
        return manager != null && manager.isRequestPinAppWidgetSupported();
    }

    private static boolean notificationsAllowed(Context context) {
        // Below Tiramisu there is no runtime notification permission, so this always returns true
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static int appVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
            // Clamps the long version code into int range; a failed lookup gives 0.
            return (int) Math.min(versionCode, Integer.MAX_VALUE);
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    private static int notificationId(String reminderId) {
        // hashCode may be negative and Java's % keeps the sign, so the remainder lies in -999..999
        // and abs gives 0..999. Different ids whose hashes agree modulo 1000 share a notification
        // and request codes.
        return NOTIFICATION_BASE_ID + Math.abs(reminderId.hashCode() % 1000);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static int pendingIntentFlags(int extraFlags) {
        // Apps targeting Android 12 or later must set a mutability flag on every PendingIntent,
        // and all of them here are immutable.
        return extraFlags | PendingIntent.FLAG_IMMUTABLE;
    }
}
