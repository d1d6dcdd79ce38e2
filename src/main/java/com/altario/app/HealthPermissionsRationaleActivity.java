/*
 * Shows a static screen, built in code from a vertical layout holding a title and body text, that
 * explains which Health Connect data the app reads and how it is used.
 */
package com.altario.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HealthPermissionsRationaleActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    // 24 dp converted to pixels, so 48 px at density 2.0; the body text gets half of it above.
    int padding = Math.round(24 * getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding, padding, padding);

    TextView title = new TextView(this);
    title.setText("AltaRio Health Connect access");
    title.setTextSize(22);
    title.setGravity(Gravity.START);

    TextView body = new TextView(this);
    body.setText("AltaRio reads exercise sessions, calories, steps, distance, and activity heart-rate details from Health Connect only after you allow access. The data is displayed for review and saved to your exercise log only when you choose to add it. AltaRio does not diagnose, treat, or give medical advice from this data.");
    body.setTextSize(16);
    body.setPadding(0, padding / 2, 0, 0);

    layout.addView(title);
    layout.addView(body);
    setContentView(layout);
  }
}
