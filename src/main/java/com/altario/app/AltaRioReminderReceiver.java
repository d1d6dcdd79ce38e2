/*
 * Routes broadcasts to AltaRioAssistPlugin: after boot or an app update all reminders are
 * rescheduled, and other broadcasts need a non-blank reminderId extra before snoozing, stopping or
 * showing that reminder.
 */
package com.altario.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AltaRioReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      AltaRioAssistPlugin.rescheduleAllReminders(context);
      return;
    }

    String reminderId = intent.getStringExtra("reminderId");
    if (reminderId == null || reminderId.trim().isEmpty()) return;

    if ("com.altario.app.action.SNOOZE_REMINDER".equals(action)) {
      // The current notification is taken down before the reminder is scheduled again.
      AltaRioAssistPlugin.stopReminderNotification(context, reminderId);
      AltaRioAssistPlugin.snoozeReminder(context, reminderId);
      return;
    }

    if ("com.altario.app.action.STOP_REMINDER".equals(action)) {
      AltaRioAssistPlugin.stopReminderNotification(context, reminderId);
      return;
    }

    // Any other action carrying an id shows the reminder.
    AltaRioAssistPlugin.notifyReminder(context, reminderId);
  }
}
