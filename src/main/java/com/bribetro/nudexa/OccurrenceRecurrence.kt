/*
 * The dates of a reminder series. A null rule is a one-time series whose only date is the anchor.
 * A rule is reminders.recurrence_json: {"frequency": "daily" | "weekly" | "monthly" | "yearly",
 * "interval": n, "until": millis}, interval 1 when absent and no date after until. Date index i is
 * the anchor plus i × interval units, counted in the series' timezone, so 09:00 local stays 09:00
 * across a DST change and a series anchored on the 31st falls on the last day of shorter months.
 */
package com.bribetro.nudexa

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

class OccurrenceRecurrence(private val anchorAt: Long, rule: JSONObject?, timezone: String) {
  val repeating = rule != null
  private val zone = TimeZone.getTimeZone(timezone)
  private val interval = rule?.optInt("interval", 1) ?: 1
  private val until = rule?.optLong("until", Long.MAX_VALUE) ?: Long.MAX_VALUE
  // The Calendar field of one unit and its average length, which only guesses an index to start from.
  private val unit = when (rule?.getString("frequency")) {
    null, "daily" -> Calendar.DAY_OF_MONTH to 86_400_000L
    "weekly" -> Calendar.WEEK_OF_YEAR to 604_800_000L
    "monthly" -> Calendar.MONTH to 2_629_746_000L
    "yearly" -> Calendar.YEAR to 31_556_952_000L
    else -> throw IllegalArgumentException("Неизвестная периодичность: ${rule.getString("frequency")}")
  }

  /** Long.MIN_VALUE for a negative index and Long.MAX_VALUE past a one-time series' only date. */
  fun at(index: Int): Long = when {
    index < 0 -> Long.MIN_VALUE
    !repeating && index > 0 -> Long.MAX_VALUE
    else -> Calendar.getInstance(zone).apply { timeInMillis = anchorAt; add(unit.first, index * interval) }.timeInMillis
  }

  /** The index of the last date at or before time and not after until, or -1 before the anchor. */
  fun indexAtOrBefore(time: Long): Int {
    val limit = minOf(time, until)
    if (limit < anchorAt) return -1
    if (!repeating) return 0
    var index = ((limit - anchorAt) / (unit.second * interval)).toInt()
    while (at(index) > limit) index--
    while (at(index + 1) <= limit) index++
    return index
  }

  /** The first date later than after, or Long.MAX_VALUE when none is left. */
  fun next(after: Long): Long = at(indexAtOrBefore(after) + 1).takeIf { it <= until } ?: Long.MAX_VALUE
}
