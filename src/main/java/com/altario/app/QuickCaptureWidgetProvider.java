/*
 * Fills each placed quick-capture widget with two buttons. The camera button and the voice button
 * each launch the app with the quick-capture intent that AltaRioAssistPlugin builds for its mode
 * and source tag. The layout is rebuilt and pushed to AppWidgetManager for every widget id the
 * system passes in.
 */
package com.altario.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class QuickCaptureWidgetProvider extends AppWidgetProvider {
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_capture_widget);
      // Request codes are widget id times ten plus one for camera and plus two for voice, so
      // widget 7 gets 71 and 72. Separate codes keep the two buttons and the separate widgets from
      // sharing one PendingIntent whose extras FLAG_UPDATE_CURRENT would overwrite.
      PendingIntent cameraIntent = PendingIntent.getActivity(
        context,
        appWidgetId * 10 + 1,
        AltaRioAssistPlugin.quickCaptureIntent(context, "quick-capture-widget-camera", "camera"),
        pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
      );
      PendingIntent voiceIntent = PendingIntent.getActivity(
        context,
        appWidgetId * 10 + 2,
        AltaRioAssistPlugin.quickCaptureIntent(context, "quick-capture-widget-voice", "voice"),
        pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
      );
      views.setOnClickPendingIntent(R.id.quick_capture_camera_button, cameraIntent);
      views.setOnClickPendingIntent(R.id.quick_capture_voice_button, voiceIntent);
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }

  private static int pendingIntentFlags(int baseFlags) {
    // Every PendingIntent is made immutable; Android 12 and later reject one created without a
    // mutability flag.
    return baseFlags | PendingIntent.FLAG_IMMUTABLE;
  }
}
