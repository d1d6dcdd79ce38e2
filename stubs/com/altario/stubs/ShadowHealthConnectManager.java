// Stand-in for the phone's Health Connect store (a system service, absent under Robolectric): it keeps
// the records put into it and answers readRecords from them through the framework's own request and
// response types. ShadowHealthConnectService makes getSystemService return the manager.
package com.altario.stubs;

import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HealthConnectManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowHealthConnectManager {
  private static final List<Record> RECORDS = new ArrayList<>();

  public static void putRecords(Record... records) {
    RECORDS.addAll(Arrays.asList(records));
  }

  /** Empties the store: Robolectric calls no resetter of a shadow that robolectric.properties names. */
  public static void reset() {
    RECORDS.clear();
  }

  /**
   * Records of the requested type that start in the time window, in the requested order, a page at a time.
   * A page token holds the next record's position and the order: position * 2 + (ascending ? 1 : 0).
   */
  @Implementation
  protected <T extends Record> void readRecords(
    ReadRecordsRequest<T> request,
    Executor executor,
    OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback
  ) {
    ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
    TimeInstantRangeFilter window = (TimeInstantRangeFilter) filters.getTimeRangeFilter();
    long token = filters.getPageToken();
    boolean ascending = token > 0 ? token % 2 == 1 : filters.isAscending();
    int from = token > 0 ? (int) (token / 2) : 0;
    List<T> matching = new ArrayList<>();
    for (Record record : RECORDS) {
      Instant start = ((IntervalRecord) record).getStartTime();
      if (filters.getRecordType().isInstance(record)
        && !start.isBefore(window.getStartTime()) && start.isBefore(window.getEndTime())) {
        matching.add(filters.getRecordType().cast(record));
      }
    }
    Comparator<T> byStart = Comparator.comparing(record -> ((IntervalRecord) record).getStartTime());
    matching.sort(ascending ? byStart : byStart.reversed());
    int to = Math.min(matching.size(), from + filters.getPageSize());
    long next = to < matching.size() ? to * 2L + (ascending ? 1 : 0) : -1;
    ReadRecordsResponse<T> response = new ReadRecordsResponse<>(new ArrayList<>(matching.subList(from, to)), next);
    executor.execute(() -> callback.onResult(response));
  }
}
