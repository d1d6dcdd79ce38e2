/*
 * Tests AltaRioHealth by loading records into ShadowHealthConnectManager through healthRecords
 * lines and granting the five read permissions with ALLOW. It then checks how syncSamsungHealth
 * for 2026-12-10 turns exercise sessions into activity entries. Each sync test grants ALLOW before
 * loading records, because sync without the permissions opens a dialog instead. The provider
 * option and the record origins decide which sessions are imported.
 */
package com.altario.app;

import org.junit.Test;

/** AltaRioHealth against the Health Connect stand-in, and the rationale screen. */
public class HealthJobsTest extends AppTest {
  /**
   * replace("true}", "false}") flips only the last entry, READ_HEART_RATE, and replace("true,",
   * "false,") flips the first four, so both variants deny part of the set.
   */
  private static final String ALLOW = "{permissions:{'android.permission.health.READ_EXERCISE':true,"
    + "'android.permission.health.READ_TOTAL_CALORIES_BURNED':true,'android.permission.health.READ_STEPS':true,"
    + "'android.permission.health.READ_DISTANCE':true,'android.permission.health.READ_HEART_RATE':true}}";
  /**
   * Records with this origin package are reported with provider `samsung` in the sync output.
   */
  private static final String SAMSUNG = "com.sec.android.app.shealth";

  /**
   * Times are HH:mm on 2026-12-10 in UTC; the id is type-start, for example ExerciseSession-08:00,
   * which the sync reports as sourceActivityId.
   */
  private static String record(String type, String start, String end, String origin, String fields) {
    return "{type:'" + type + "',start:'2026-12-10T" + start + ":00Z',end:'2026-12-10T" + end + ":00Z',origin:'" + origin
      + "',id:'" + type + "-" + start + "'," + fields + "}";
  }

  private static String session(String start, String end, String origin, int type) {
    // The notes 'easy' appear at the end of the imported notes after the generated summary.
    return record("ExerciseSession", start, end, origin, "exerciseType:" + type + ",title:'Session " + start + "',notes:'easy'");
  }

  private String sync(String provider) {
    return app.line("{pluginId:'AltaRioHealth',methodName:'syncSamsungHealth',options:{dateKey:'2026-12-10',provider:'" + provider + "'}}");
  }

  @Test
  public void deviceInfo() throws Exception {
    app.launch();
    has(app.line("{pluginId:'AltaRioHealth',methodName:'getHealthDeviceInfo'}"),
      "{`deviceId`:`robolectric-robolectric`,`deviceName`:`robolectric robolectric`}");
  }

  @Test
  public void connectAsksThePermissions() throws Exception {
    app.launch();
    String connect = "{pluginId:'AltaRioHealth',methodName:'connectSamsungHealth'}";
    // The dialog asks for the full set, heart rate included; denying any one of them gives
    // permission-denied.
    has(app.line(connect), "answer: pending", "android.permission.health.READ_HEART_RATE");
    has(app.line(ALLOW.replace("true}", "false}")), "`authStatus`:`permission-denied`",
      "`connectionError`:`Allow AltaRio access in the Health Connect popup to finish connecting.`");
    app.line(connect);
    has(app.line(ALLOW), "`connected`:true,`authStatus`:`sync-ready`");
    // Once granted, a repeat connect answers sync-ready at once without a dialog.
    has(app.line(connect), "`authStatus`:`sync-ready`");
  }

  @Test
  public void syncSumsTheSessionsRecords() throws Exception {
    app.launch();
    app.line(ALLOW);
    app.line("{healthRecords:[" + session("08:00", "08:30", SAMSUNG, 56) + ","
      + record("Steps", "08:00", "08:30", SAMSUNG, "count:4200") + "," + record("TotalCaloriesBurned", "08:00", "08:30", SAMSUNG, "kcal:250") + ","
      + record("Distance", "08:00", "08:30", SAMSUNG, "meters:12345") + "," + record("HeartRate", "08:00", "08:30", SAMSUNG,
      "samples:[{time:'2026-12-10T08:05:00Z',bpm:140},{time:'2026-12-10T08:10:00Z',bpm:161},{time:'2026-12-10T08:30:00Z',bpm:190}]") + "]}");
    // Worked values: 12345 m gives 12.35 km; the 08:05 and 08:10 samples give an average of (140 +
    // 161) / 2 = 150.5, shown as 151, and a max of 161. The 190 bpm sample at exactly 08:30, the
    // session end, is left out.
    has(sync("samsung"), "`provider`:`samsung`,`sourceActivityId`:`ExerciseSession-08:00`,`importFingerprint`:`samsung:exercise:ExerciseSession-08:00`,"
      + "`name`:`Session 08:00`,`type`:`workout`,`dateKey`:`2026-12-10`", "`durationMinutes`:30,`calories`:250,`steps`:4200,`distanceKm`:12.35,"
      + "`averageHeartRate`:151,`maxHeartRate`:161,`intensity`:`vigorous`,`notes`:`Imported from Health Connect. Steps: 4200. "
      + "Distance: 12.35 km. Avg HR: 151 bpm. Max HR: 161 bpm. easy`,`dataOrigin`:`com.sec.android.app.shealth`", "`importCount`:1");
  }

  @Test
  public void syncFiltersByProviderAndOverlap() throws Exception {
    app.launch();
    app.line(ALLOW);
    app.line("{healthRecords:[" + session("08:00", "08:30", SAMSUNG, 33) + "," + session("10:00", "10:30", "com.garmin.android.apps.connectmobile", 20)
      + "," + record("TotalCaloriesBurned", "07:30", "08:01", SAMSUNG, "kcal:120") + "," + record("Steps", "08:30", "09:00", SAMSUNG, "count:99") + "]}");
    // With provider garmin only the session from the other origin is imported.
    String garmin = sync("garmin");
    has(garmin, "`importCount`:1", "`provider`:`garmin`", "`type`:`workout`,", "`intensity`:`vigorous`");
    hasNot(garmin, "Session 08:00");
    String all = sync("fitbit");
    // Provider fitbit is reported as `health` and imports both sessions. The calories record from
    // 07:30 to 08:01 overlaps the 08:00 session by one minute and counts its full 120. The steps
    // record starting at 08:30, exactly the session end, counts nothing.
    has(all, "`provider`:`health`", "`importCount`:2", "`provider`:`samsung`", "`type`:`running`", "`calories`:120,`steps`:0,",
      "`intensity`:`moderate`");
  }

  @Test
  public void syncReadsEveryPage() throws Exception {
    app.launch();
    app.line(ALLOW);
    StringBuilder records = new StringBuilder("{healthRecords:[" + session("08:00", "09:00", SAMSUNG, 79));
    // 1001 step records of count 1 inside the session; a total of 1001 shows that every record was
    // read, not just the first thousand.
    for (int i = 0; i < 1001; i++) {
      records.append(",{type:'Steps',start:'2026-12-10T08:10:00Z',end:'2026-12-10T08:20:00Z',origin:'" + SAMSUNG + "',count:1}");
    }
    app.line(records + "]}");
    has(sync("samsung"), "`steps`:1001,", "`intensity`:`light`");
  }

  @Test
  public void syncRejectsDenialAndBadDates() throws Exception {
    app.launch();
    has(sync("samsung"), "answer: pending");
    // Denying the first four permissions gives the sync-specific message.
    has(app.line(ALLOW.replace("true,", "false,")), "Allow AltaRio access in the Health Connect popup, then tap Sync again.");
    app.line(ALLOW);
    // The java.time parse message for an impossible date is passed through as the error message.
    has(app.line("{pluginId:'AltaRioHealth',methodName:'syncSamsungHealth',options:{dateKey:'2026-02-30'}}"),
      "`message`:`Text '2026-02-30' could not be parsed: Invalid date 'FEBRUARY 30'`");
  }

  @Test
  public void rationaleScreenExplains() throws Exception {
    app.launch();
    // The rationale activity is built fresh and RunApp prints each TextView in its window.
    has(app.line("{intent:{action:'androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE',class:'HealthPermissionsRationaleActivity'}}"),
      "screen: AltaRio Health Connect access", "screen: AltaRio reads exercise sessions, calories, steps, distance");
  }
}
