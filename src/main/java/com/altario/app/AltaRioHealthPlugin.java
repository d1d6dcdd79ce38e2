/*
 * Bridges Android Health Connect to a Capacitor web app through three plugin methods: one returns
 * a device id and name, one asks for the five read permissions and reports whether they were
 * granted, and one imports exercise sessions. Connect and sync both require API 34 or newer with a
 * HealthConnectManager, and when permissions are missing they request the "health" alias, whose
 * callback is named by a string and resumes the same call. Sync runs on a one-off worker thread,
 * pages through each record type over a time window, optionally keeps only records whose
 * data-origin package matches the chosen provider, and turns every exercise session into a JS
 * object. Calories, steps, distance and heart rate are attached to a session by time overlap with
 * its start and end, so those four lists are read in full for the window before any session is
 * built.
 */
package com.altario.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthPermissions;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

@CapacitorPlugin(
  name = "AltaRioHealth",
  permissions = {
    @Permission(
      alias = "health",
      strings = {
        "android.permission.health.READ_EXERCISE",
        "android.permission.health.READ_TOTAL_CALORIES_BURNED",
        "android.permission.health.READ_STEPS",
        "android.permission.health.READ_DISTANCE",
        "android.permission.health.READ_HEART_RATE"
      }
    )
  }
)
public class AltaRioHealthPlugin extends Plugin {
  // The same five permissions as the "health" alias above; hasHealthPermissions checks every one,
  // so adding a data type needs an entry in both places.
  private static final String[] HEALTH_PERMISSIONS = new String[]{
    HealthPermissions.READ_EXERCISE,
    HealthPermissions.READ_TOTAL_CALORIES_BURNED,
    HealthPermissions.READ_STEPS,
    HealthPermissions.READ_DISTANCE,
    HealthPermissions.READ_HEART_RATE
  };
  private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;
  // 24-hour clock, so a session starting at a quarter past two in the afternoon gives "14:15".
  private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm", Locale.UK);

  @PluginMethod
  public void getHealthDeviceInfo(PluginCall call) {
    // Resolves with or without Health Connect, because it only reads the device id and build
    // fields.
    call.resolve(healthDeviceInfo());
  }

  @PluginMethod
  public void connectSamsungHealth(PluginCall call) {
    // Both checks must pass: API 34 or newer, and a HealthConnectManager service on the phone.
    if (!isHealthConnectAvailable()) {
      call.reject("Android Health Connect sync needs Android 14 or newer with Health Connect available on this phone.");
      return;
    }

    // When every permission is already held, no dialog is shown and the call resolves at once with
    // connected set to true.
    if (hasHealthPermissions()) {
      resolveHealthConnection(call, true);
      return;
    }

    // The callback is found by its method-name string, so renaming
    // healthConnectionPermissionsCallback breaks this path.
    requestPermissionForAlias("health", call, "healthConnectionPermissionsCallback");
  }

  @PluginMethod
  public void syncSamsungHealth(PluginCall call) {
    if (!isHealthConnectAvailable()) {
      call.reject("Android Health Connect sync needs Android 14 or newer with Health Connect available on this phone.");
      return;
    }

    if (!hasHealthPermissions()) {
      requestPermissionForAlias("health", call, "healthSyncPermissionsCallback");
      return;
    }

    syncSamsungHealthRecords(call);
  }

  @PermissionCallback
  private void healthConnectionPermissionsCallback(PluginCall call) {
    // Resolves rather than rejects when refused, so the web side can read authStatus
    // "permission-denied" and connectionError.
    resolveHealthConnection(call, hasHealthPermissions());
  }

  @PermissionCallback
  private void healthSyncPermissionsCallback(PluginCall call) {
    // Unlike the connect path, a refusal here rejects the call.
    if (!hasHealthPermissions()) {
      call.reject("Allow AltaRio access in the Health Connect popup, then tap Sync again.");
      return;
    }

    syncSamsungHealthRecords(call);
  }

  private void resolveHealthConnection(PluginCall call, boolean granted) {
    JSObject result = healthDeviceInfo();
    result.put("connected", granted);
    result.put("authStatus", granted ? "sync-ready" : "permission-denied");
    result.put("permissionGranted", granted);
    if (!granted) {
      result.put("connectionError", "Allow AltaRio access in the Health Connect popup to finish connecting.");
    }
    call.resolve(result);
  }

  private void syncSamsungHealthRecords(PluginCall call) {
    // An empty dateKey selects a rolling window of days ending now; a non-empty one selects that
    // single local day, and days is then ignored.
    String dateKey = call.getString("dateKey", "");
    String provider = cleanProviderId(call.getString("provider", "health"));
    Integer requestedDays = call.getInt("days", 1);
    // Clamped to 1..365: null or 0 gives 1, 400 gives 365, 7 stays 7.
    int days = Math.max(1, Math.min(365, requestedDays == null ? 1 : requestedDays));
    // A new single-thread executor for each sync; the blocking reads below must not run on the
    // main thread, since their results are delivered there.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      try {
        HealthConnectManager manager = getHealthConnectManager();
        Instant start;
        Instant end;
        ZoneId zone = ZoneId.systemDefault();
        if (dateKey != null && dateKey.trim().length() > 0) {
          // An ISO yyyy-MM-dd date is expected; a malformed value throws DateTimeParseException,
          // which the general catch turns into a rejection carrying its message.
          LocalDate date = LocalDate.parse(dateKey.trim(), DATE_FORMATTER);
          // The day runs from local midnight to the next local midnight in the phone's time zone,
          // so a day with a clock change lasts 23 or 25 hours.
          start = date.atStartOfDay(zone).toInstant();
          end = date.plusDays(1).atStartOfDay(zone).toInstant();
        } else {
          end = Instant.now();
          start = end.minus(Duration.ofDays(days));
        }

        // All five lists are filtered the same way, so with a specific provider a session only
        // gathers calories, steps, distance and heart rate from that provider's own records.
        List<ExerciseSessionRecord> exerciseSessions = filterRecordsForProvider(readAllRecords(manager, ExerciseSessionRecord.class, start, end), provider);
        List<TotalCaloriesBurnedRecord> caloriesRecords = filterRecordsForProvider(readAllRecords(manager, TotalCaloriesBurnedRecord.class, start, end), provider);
        List<StepsRecord> stepRecords = filterRecordsForProvider(readAllRecords(manager, StepsRecord.class, start, end), provider);
        List<DistanceRecord> distanceRecords = filterRecordsForProvider(readAllRecords(manager, DistanceRecord.class, start, end), provider);
        List<HeartRateRecord> heartRateRecords = filterRecordsForProvider(readAllRecords(manager, HeartRateRecord.class, start, end), provider);

        JSArray exercises = new JSArray();
        for (ExerciseSessionRecord session : exerciseSessions) {
          exercises.put(toExerciseObject(session, caloriesRecords, stepRecords, distanceRecords, heartRateRecords, provider));
        }

        JSObject result = healthDeviceInfo();
        result.put("connected", true);
        result.put("authStatus", "sync-ready");
        result.put("lastSyncedAt", Instant.now().toString());
        result.put("dateKey", dateKey);
        result.put("provider", provider);
        result.put("exercises", exercises);
        // No body metrics are read; an empty array keeps the result shape fixed, and
        // duplicateCount is always 0 here.
        result.put("bodyMetrics", new JSArray());
        result.put("importCount", exercises.length());
        result.put("duplicateCount", 0);
        call.resolve(result);
      } catch (SecurityException error) {
        // A missing or revoked permission during a read surfaces as SecurityException and gets the
        // permission message instead of the raw one.
        call.reject("Allow AltaRio access in Health Connect, then tap Sync again.", error);
      } catch (Exception error) {
        // Falls back to a fixed message when the exception carries none.
        call.reject(error.getMessage() == null ? "Android Health Connect sync failed." : error.getMessage(), error);
      } finally {
        // Runs after resolve or reject, so the worker thread ends once this single task finishes.
        executor.shutdown();
      }
    });
  }

  private boolean isHealthConnectAvailable() {
    // The version test runs first, so getHealthConnectManager is only asked on API 34 or newer.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getHealthConnectManager() != null;
  }

  private HealthConnectManager getHealthConnectManager() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null;
    return getContext().getSystemService(HealthConnectManager.class);
  }

  private JSObject healthDeviceInfo() {
    String rawId;
    try {
      // Any failure reading ANDROID_ID leaves an empty id, which triggers the build-field fallback
      // below.
      rawId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception ignored) {
      rawId = "";
    }
    // The fallback id is manufacturer and model, lowercased, with each run of other characters
    // turned into one hyphen: "Foo Bar" and "X 1" give "foo-bar-x-1".
    String id = rawId == null || rawId.trim().isEmpty()
      ? (Build.MANUFACTURER + "-" + Build.MODEL).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
      : rawId.trim();
    // Runs of whitespace collapse to one space; if both fields are blank the name is empty and
    // "This phone" is used instead.
    String name = (Build.MANUFACTURER + " " + Build.MODEL).trim().replaceAll("\\s+", " ");

    JSObject result = new JSObject();
    result.put("deviceId", id);
    result.put("deviceName", name.isEmpty() ? "This phone" : name);
    return result;
  }

  private boolean hasHealthPermissions() {
    Context context = getContext();
    for (String permission : HEALTH_PERMISSIONS) {
      // One missing permission makes the whole set count as not granted.
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  private <T extends Record> List<T> readAllRecords(
    HealthConnectManager manager,
    Class<T> recordClass,
    Instant start,
    Instant end
  ) throws Exception {
    List<T> records = new ArrayList<>();
    // Token 0 marks the first request; the loop repeats while the response returns a positive next
    // token, so every page of up to 1000 records is appended.
    long pageToken = 0L;
    do {
      TimeInstantRangeFilter timeFilter = new TimeInstantRangeFilter.Builder()
        .setStartTime(start)
        .setEndTime(end)
        .build();
      ReadRecordsRequestUsingFilters.Builder<T> builder = new ReadRecordsRequestUsingFilters.Builder<>(recordClass)
        .setTimeRangeFilter(timeFilter)
        .setPageSize(1000);
      // Only the first page sets the order. A later page's token carries it, and the builder
      // refuses both.
      if (pageToken > 0L) {
        builder.setPageToken(pageToken);
      } else {
        // The first page asks for newest records first, and later pages keep that order through
        // the token.
        builder.setAscending(false);
      }
      ReadRecordsResponse<T> response = readRecordsBlocking(manager, builder.build());
      records.addAll(response.getRecords());
      pageToken = response.getNextPageToken();
    } while (pageToken > 0L);
    return records;
  }

  // Blocks the worker thread until Health Connect delivers the result on the main executor.
  private <T extends Record> ReadRecordsResponse<T> readRecordsBlocking(HealthConnectManager manager, ReadRecordsRequestUsingFilters<T> request) throws Exception {
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<ReadRecordsResponse<T>> responseRef = new AtomicReference<>();
    AtomicReference<Exception> errorRef = new AtomicReference<>();

    manager.readRecords(
      request,
      ContextCompat.getMainExecutor(getContext()),
      new OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>() {
        @Override
        public void onResult(ReadRecordsResponse<T> response) {
          responseRef.set(response);
          latch.countDown();
        }

        @Override
        public void onError(HealthConnectException error) {
          errorRef.set(error);
          latch.countDown();
        }
      }
    );

    // Waits without a timeout for exactly one of onResult or onError; called on the main thread
    // this would never return, because both callbacks run on the main executor.
    latch.await();
    if (errorRef.get() != null) {
      // Rethrows the HealthConnectException on the worker thread so syncSamsungHealthRecords can
      // reject the call with it.
      throw errorRef.get();
    }

    return responseRef.get();
  }

  private String cleanProviderId(String providerId) {
    // Trimmed and lowercased first; only the two specific ids tested next survive, and null, empty
    // or any other value becomes "health".
    String normalized = providerId == null ? "" : providerId.trim().toLowerCase(Locale.ROOT);
    return "samsung".equals(normalized) || "garmin".equals(normalized) ? normalized : "health";
  }

  private <T extends Record> List<T> filterRecordsForProvider(List<T> records, String provider) {
    // "health" means no filtering: every record read is kept, whatever app wrote it.
    if ("health".equals(provider)) return records;
    List<T> filtered = new ArrayList<>();
    for (T record : records) {
      if (recordMatchesProvider(record, provider)) {
        filtered.add(record);
      }
    }
    return filtered;
  }

  private boolean recordMatchesProvider(Record record, String provider) {
    // Matching is by substring of the writing app's package name; a record with no metadata or
    // origin gives "", which matches no specific provider.
    String origin = dataOrigin(record).toLowerCase(Locale.ROOT);
    if ("garmin".equals(provider)) {
      return origin.contains("garmin");
    }
    if ("samsung".equals(provider)) {
      return origin.contains("samsung") || origin.contains("shealth") || origin.contains("sec.android.app.shealth");
    }
    return true;
  }

  private String providerForRecord(Record record, String requestedProvider) {
    // A specific provider was already used for filtering, so it is reported as given; only for
    // "health" is the provider guessed from the origin package.
    if ("samsung".equals(requestedProvider) || "garmin".equals(requestedProvider)) {
      return requestedProvider;
    }
    String origin = dataOrigin(record).toLowerCase(Locale.ROOT);
    if (origin.contains("garmin")) return "garmin";
    if (origin.contains("samsung") || origin.contains("shealth") || origin.contains("sec.android.app.shealth")) return "samsung";
    return "health";
  }

  private JSObject toExerciseObject(
    ExerciseSessionRecord session,
    List<TotalCaloriesBurnedRecord> caloriesRecords,
    List<StepsRecord> stepRecords,
    List<DistanceRecord> distanceRecords,
    List<HeartRateRecord> heartRateRecords,
    String provider
  ) {
    Instant start = session.getStartTime();
    Instant end = session.getEndTime();
    ZoneId zone = ZoneId.systemDefault();
    // At least one minute, so a 40-second or zero-length session counts as 1 and the per-minute
    // intensity rule never compares against zero.
    long minutes = Math.max(1, Duration.between(start, end).toMinutes());
    // Rounded to whole kilocalories, so 243.6 becomes 244.
    int calories = (int) Math.round(sumCalories(caloriesRecords, start, end));
    long steps = sumSteps(stepRecords, start, end);
    double distanceMeters = sumDistanceMeters(distanceRecords, start, end);
    // Metres to kilometres with two decimals: 5234 m gives 523.4, rounded to 523, then 5.23 km.
    double distanceKm = Math.round(distanceMeters / 10.0) / 100.0;
    HeartRateSummary heart = summarizeHeartRate(heartRateRecords, start, end);
    String sourceId = sourceRecordId(session);
    String exerciseProvider = providerForRecord(session, provider);

    JSObject result = new JSObject();
    result.put("provider", exerciseProvider);
    result.put("sourceActivityId", sourceId);
    // Combines the reported provider with the record id, so the same session imported under
    // "health" and under a specific provider yields different fingerprints.
    result.put("importFingerprint", exerciseProvider + ":exercise:" + sourceId);
    result.put("name", exerciseName(session));
    result.put("type", exerciseType(session.getExerciseType()));
    result.put("dateKey", DATE_FORMATTER.format(LocalDate.ofInstant(start, zone)));
    result.put("time", TIME_FORMATTER.format(LocalTime.ofInstant(start, zone)));
    result.put("startTime", start.toString());
    result.put("endTime", end.toString());
    result.put("durationMinutes", minutes);
    result.put("calories", calories);
    result.put("steps", steps);
    result.put("distanceKm", distanceKm);
    result.put("averageHeartRate", heart.average);
    result.put("maxHeartRate", heart.max);
    result.put("intensity", intensityFor(session.getExerciseType(), minutes, calories));
    result.put("notes", notesFor(session, steps, distanceKm, heart));
    result.put("dataOrigin", dataOrigin(session));
    return result;
  }

  private String sourceRecordId(Record record) {
    Metadata metadata = record.getMetadata();
    // Preference order is the Health Connect id, then the client record id, then the object's hash
    // code.
    if (metadata == null) return String.valueOf(record.hashCode());
    if (metadata.getId() != null && !metadata.getId().isEmpty()) {
      return metadata.getId();
    } else if (metadata.getClientRecordId() != null && !metadata.getClientRecordId().isEmpty()) {
      return metadata.getClientRecordId();
    } else {
      return String.valueOf(record.hashCode());
    }
  }

  private String dataOrigin(Record record) {
    Metadata metadata = record.getMetadata();
    if (metadata == null || metadata.getDataOrigin() == null) return "";
    return metadata.getDataOrigin().getPackageName();
  }

  private String exerciseName(ExerciseSessionRecord session) {
    CharSequence title = session.getTitle();
    // A non-blank session title wins over the name derived from the exercise type.
    if (title != null && title.toString().trim().length() > 0) return title.toString().trim();
    switch (session.getExerciseType()) {
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING_TREADMILL:
        return "Run";
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING_STATIONARY:
        return "Bike ride";
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_HIKING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_WALKING:
        return "Walk";
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_SWIMMING_OPEN_WATER:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_SWIMMING_POOL:
        return "Swim";
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_WEIGHTLIFTING:
        return "Strength training";
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_PILATES:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_STRETCHING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_YOGA:
        return "Mobility session";
      default:
        return "Health Connect activity";
    }
  }

  // The code groups mirror exerciseName, except the swimming types, which fall to "workout" here.
  private String exerciseType(int code) {
    switch (code) {
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_RUNNING_TREADMILL:
        return "running";
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_BIKING_STATIONARY:
        return "cycling";
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_HIKING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_WALKING:
        return "walking";
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_WEIGHTLIFTING:
        return "strength";
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_PILATES:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_STRETCHING:
      case ExerciseSessionType.EXERCISE_SESSION_TYPE_YOGA:
        return "mobility";
      default:
        return "workout";
    }
  }

  private String intensityFor(int exerciseCode, long minutes, int calories) {
    // High-intensity interval training is always vigorous. Otherwise the rule is kcal per minute:
    // 30 min with 240 kcal is vigorous (≥ 8/min), with 120 it is moderate (> 3/min), and with 90
    // it is light.
    if (exerciseCode == ExerciseSessionType.EXERCISE_SESSION_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING) return "vigorous";
    if (calories >= minutes * 8) return "vigorous";
    if (calories > minutes * 3) return "moderate";
    return "light";
  }

  private String notesFor(ExerciseSessionRecord session, long steps, double distanceKm, HeartRateSummary heart) {
    // Builds text such as "Imported from Health Connect. Steps: 4200. Distance: 3.1 km. Avg HR:
    // 132 bpm." and leaves out any figure that is zero.
    StringBuilder notes = new StringBuilder("Imported from Health Connect.");
    if (steps > 0) notes.append(" Steps: ").append(steps).append(".");
    if (distanceKm > 0) notes.append(" Distance: ").append(distanceKm).append(" km.");
    if (heart.average > 0) notes.append(" Avg HR: ").append(heart.average).append(" bpm.");
    if (heart.max > 0) notes.append(" Max HR: ").append(heart.max).append(" bpm.");
    CharSequence existingNotes = session.getNotes();
    // The session's own notes, when not blank, go last, after the derived figures.
    if (existingNotes != null && existingNotes.toString().trim().length() > 0) {
      notes.append(" ").append(existingNotes.toString().trim());
    }
    return notes.toString();
  }

  private double sumCalories(List<TotalCaloriesBurnedRecord> records, Instant start, Instant end) {
    double calories = 0;
    for (TotalCaloriesBurnedRecord record : records) {
      // getInCalories is in small calories, so dividing by 1000 gives kilocalories; a record that
      // only partly overlaps the session still adds its whole amount.
      if (overlaps(record, start, end)) calories += record.getEnergy().getInCalories() / 1000d;
    }
    return calories;
  }

  private long sumSteps(List<StepsRecord> records, Instant start, Instant end) {
    long steps = 0;
    for (StepsRecord record : records) {
      // Same overlap rule as calories: a step record straddling a session boundary counts in full.
      if (overlaps(record, start, end)) steps += record.getCount();
    }
    return steps;
  }

  private double sumDistanceMeters(List<DistanceRecord> records, Instant start, Instant end) {
    double meters = 0;
    for (DistanceRecord record : records) {
      if (overlaps(record, start, end)) meters += record.getDistance().getInMeters();
    }
    return meters;
  }

  private HeartRateSummary summarizeHeartRate(List<HeartRateRecord> records, Instant start, Instant end) {
    long total = 0;
    int count = 0;
    int max = 0;
    for (HeartRateRecord record : records) {
      for (HeartRateRecord.HeartRateSample sample : record.getSamples()) {
        Instant time = sample.getTime();
        // Unlike the summed records, heart rate is taken sample by sample, inside the half-open
        // range from start up to but not including end; samples at or below zero bpm are skipped.
        if (time.isBefore(start) || !time.isBefore(end)) continue;
        int bpm = (int) sample.getBeatsPerMinute();
        if (bpm <= 0) continue;
        total += bpm;
        count += 1;
        max = Math.max(max, bpm);
      }
    }

    // The average is rounded: samples of 150 and 151 give 301/2 = 150.5, which becomes 151; no
    // samples gives 0 for both values.
    return new HeartRateSummary(count > 0 ? Math.round((float) total / count) : 0, max);
  }

  private boolean overlaps(IntervalRecord record, Instant start, Instant end) {
    // Strict comparisons: a record that ends exactly when the session starts, or starts exactly
    // when it ends, is not counted.
    return record.getStartTime().isBefore(end) && record.getEndTime().isAfter(start);
  }

  // Holds the rounded average and the peak bpm; 0 in either means no usable sample, and notesFor
  // then leaves that heart-rate text out.
  private static class HeartRateSummary {
    final int average;
    final int max;

    HeartRateSummary(int average, int max) {
      this.average = average;
      this.max = max;
    }
  }
}
