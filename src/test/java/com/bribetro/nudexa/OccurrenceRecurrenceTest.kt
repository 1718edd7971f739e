/*
 * Checks OccurrenceRecurrence's date arithmetic, using instants built in a named timezone: a
 * daylight-saving change, month-end clamping, until, the one-time case and indexes before the
 * anchor. The last test goes through OccurrenceEngine to show that a skip date must be one of the
 * series' dates.
 */
package com.bribetro.nudexa

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.TimeZone

/**
 * Robolectric supplies the Context and SQLite that only the skip test needs; the other tests use
 * plain Calendar arithmetic.
 */
@RunWith(RobolectricTestRunner::class)
class OccurrenceRecurrenceTest {
  private val hour = 3_600_000L

  /**
   * Takes a 1-based month and converts it to Calendar's 0-based one; clear() zeroes the minutes'
   * seconds and milliseconds.
   */
  private fun at(timezone: String, year: Int, month: Int, day: Int, hourOfDay: Int): Long =
    Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply { clear(); set(year, month - 1, day, hourOfDay, 0) }.timeInMillis

  @Test fun dailyKeepsLocalTimeAcrossDaylightSavingChange() {
    val anchor = at("Europe/Berlin", 2026, 3, 28, 9)
    val recurrence = OccurrenceRecurrence(anchor, JSONObject("""{"frequency":"daily"}"""), "Europe/Berlin")
    assertEquals(at("Europe/Berlin", 2026, 3, 29, 9), recurrence.next(anchor))
    // Berlin moves its clocks forward on 29 March 2026, so keeping 09:00 local makes that day 23
    // hours long.
    assertEquals(23 * hour, recurrence.at(1) - recurrence.at(0))
    // at(2) − 1 is 47 h − 1 ms after the anchor. The estimate, 47 h − 1 ms divided by 24 h, gives
    // 1; at(1) is not later than that and at(2) is, so the index stays 1.
    assertEquals(1, recurrence.indexAtOrBefore(recurrence.at(2) - 1))
  }

  @Test fun monthlyFromThe31stFallsOnLastDayAndReturns() {
    val recurrence = OccurrenceRecurrence(at("UTC", 2026, 1, 31, 9), JSONObject("""{"frequency":"monthly"}"""), "UTC")
    assertEquals(at("UTC", 2026, 2, 28, 9), recurrence.at(1))
    // From 1 March 00:00, the index is 1 (28 February). next then adds two months to 31 January,
    // which gives 31 March rather than the 28th.
    assertEquals(at("UTC", 2026, 3, 31, 9), recurrence.next(at("UTC", 2026, 3, 1, 0)))
  }

  @Test fun untilEndsTheSeries() {
    val anchor = at("UTC", 2026, 1, 1, 9)
    // Every two weeks, with no date after day 20.
    val recurrence = OccurrenceRecurrence(anchor, JSONObject("""{"frequency":"weekly","interval":2,"until":${anchor + 20 * 24 * hour}}"""), "UTC")
    assertEquals(anchor + 14 * 24 * hour, recurrence.next(anchor))
    // From the date at day 14, the next date is at day 28, past until, so none is left.
    assertEquals(Long.MAX_VALUE, recurrence.next(anchor + 14 * 24 * hour))
    // The time is clamped to until (day 20), and 20 days / 14 days gives index 1.
    assertEquals(1, recurrence.indexAtOrBefore(anchor + 400 * 24 * hour))
  }

  @Test fun oneTimeHasOnlyItsAnchor() {
    val recurrence = OccurrenceRecurrence(5000L, null, "UTC")
    assertFalse(recurrence.repeating)
    assertEquals(5000L, recurrence.next(4999L))
    assertEquals(Long.MAX_VALUE, recurrence.next(5000L))
    // A one-time series has index 0 for any time at or after its anchor.
    assertEquals(0, recurrence.indexAtOrBefore(9000L))
  }

  @Test fun timeBeforeTheAnchorHasNoDate() {
    val recurrence = OccurrenceRecurrence(5000L, JSONObject("""{"frequency":"yearly"}"""), "UTC")
    assertEquals(-1, recurrence.indexAtOrBefore(4999L))
    assertEquals(Long.MIN_VALUE, recurrence.at(-1))
  }

  @Test fun skipOfADateOutsideTheSeriesIsRefused() {
    val context = RuntimeEnvironment.getApplication()
    val anchor = at("UTC", 2026, 1, 1, 9)
    createDatabase(context).addSeries("daily", anchor, """{"frequency":"daily"}""")
    OccurrenceEngine.sync(context, "daily", false, anchor)
    assertThrows(IllegalArgumentException::class.java) {
      // anchor + hour is not a daily date, so the skip throws IllegalArgumentException.
      OccurrenceEngine.execute(context, JSONObject(mapOf("id" to "daily@$anchor", "type" to "skip", "revision" to 0, "scheduledFor" to anchor + hour)), anchor)
    }
  }
}
