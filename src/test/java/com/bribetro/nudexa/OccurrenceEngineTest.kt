/*
 * Checks OccurrenceEngine.execute against a real SQLite database built from the schema. Each test
 * creates series with add, which syncs them at a fixed clock so that a current occurrence exists.
 * It then sends a command and reads the result back from reminders, reminder_occurrences and
 * reminder_events. Occurrence ids have the form seriesId@scheduledMillis. The tests expect a
 * command to return such an id when applied and null when refused. The clock is passed explicitly,
 * so the outcomes do not depend on when the tests run.
 */
package com.bribetro.nudexa

import android.database.DatabaseUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The user commands as the app's JS layer sends them to OccurrenceEngine.execute. */
@RunWith(RobolectricTestRunner::class)
class OccurrenceEngineTest {
  private val context = RuntimeEnvironment.getApplication()
  private val db = createDatabase(context)
  private val minute = 60_000L
  private val day = 86_400_000L
  /**
   * A fixed anchor for every series; with now one hour later, each series' first date is already
   * an hour overdue.
   */
  private val t0 = 1_780_000_000_000L
  private val now = t0 + 60 * minute
  private val daily = """{"frequency":"daily"}"""

  /** Adds a series and syncs it, so that its current occurrence exists as the app would have seen it. */
  private fun add(id: String, rule: String? = null, importance: String = "normal", at: Long = now) {
    // Every series here is anchored at t0, whatever its rule.
    db.addSeries(id, t0, rule, importance)
    // Syncing without delivery creates the current occurrence at revision 0, which is why most
    // commands below send revision 0.
    OccurrenceEngine.sync(context, id, false, at)
  }

  /**
   * Builds the command JSON from the pairs; at defaults to now, and only the overdue and remove
   * tests move it.
   */
  private fun execute(vararg fields: Pair<String, Any>, at: Long = now) = OccurrenceEngine.execute(context, JSONObject(mapOf(*fields)), at)

  /**
   * Returns the first column of the first row.
   */
  private fun text(query: String, vararg args: String): String? = DatabaseUtils.stringForQuery(db, query, args)

  @Test fun completeEndsOneTimeSeriesAndMovesRepeatingToNextDate() {
    add("once"); add("daily", daily)
    assertEquals("once@$t0", execute("id" to "once@$t0", "type" to "complete", "revision" to 0))
    assertEquals("completed", text("SELECT status FROM reminders WHERE id = 'once'"))
    assertEquals("completed", text("SELECT event_type FROM reminder_events WHERE occurrence_id = ?", "once@$t0"))
    // Completing t0 makes the next daily date, t0 + day, the current occurrence.
    assertEquals("daily@$t0", execute("id" to "daily@$t0", "type" to "complete", "revision" to 0))
    assertEquals("daily@${t0 + day}", text("SELECT current_occurrence_id FROM reminders WHERE id = 'daily'"))
  }

  @Test fun skipMarksTheChosenDate() {
    add("daily", daily)
    // The command names the current occurrence but skips a later date chosen by scheduledFor. That
    // date gets its own row marked skipped, while the current one stays pending.
    assertEquals("daily@$t0", execute("id" to "daily@$t0", "type" to "skip", "revision" to 0, "scheduledFor" to t0 + 2 * day))
    assertEquals("skipped", text("SELECT lifecycle_state FROM reminder_occurrences WHERE id = ?", "daily@${t0 + 2 * day}"))
    assertEquals("pending", text("SELECT lifecycle_state FROM reminder_occurrences WHERE id = ?", "daily@$t0"))
  }

  @Test fun snoozeMovesTheTriggerOfADueOccurrence() {
    add("daily", daily, "important")
    // A trigger earlier than the clock is rejected with an exception, not a null.
    assertThrows(IllegalArgumentException::class.java) { execute("id" to "daily@$t0", "type" to "snooze", "revision" to 0, "triggerAt" to now - 1) }
    assertEquals("daily@$t0", execute("id" to "daily@$t0", "type" to "snooze", "revision" to 0, "triggerAt" to now + 10 * minute))
    assertEquals("snoozed", text("SELECT state FROM reminder_occurrences WHERE id = ?", "daily@$t0"))
    // The series' next trigger follows the snoozed occurrence.
    assertEquals("${now + 10 * minute}", text("SELECT next_trigger_at FROM reminders WHERE id = 'daily'"))
  }

  @Test fun reopenMakesACompletedOneTimeSeriesActive() {
    add("once")
    execute("id" to "once@$t0", "type" to "complete", "revision" to 0)
    // Revision 1, because completing at revision 0 advanced the occurrence's lifecycle_revision by
    // one.
    assertEquals("once@$t0", execute("id" to "once@$t0", "type" to "reopen", "revision" to 1))
    assertEquals("pending", text("SELECT lifecycle_state FROM reminder_occurrences WHERE id = ?", "once@$t0"))
    assertEquals("active", text("SELECT status FROM reminders WHERE id = 'once'"))
  }

  @Test fun removeCancelsANonCurrentOccurrenceOnly() {
    add("daily", daily)
    // Syncing a day later makes t0 + day current, so daily@t0 is no longer the current occurrence.
    OccurrenceEngine.sync(context, "daily", false, now + day)
    // remove carries no revision. It cancels the named occurrence and leaves the series active.
    assertEquals("daily@$t0", execute("id" to "daily@$t0", "type" to "remove", at = now + day))
    assertEquals("cancelled", text("SELECT lifecycle_state FROM reminder_occurrences WHERE id = ?", "daily@$t0"))
    assertEquals("active", text("SELECT status FROM reminders WHERE id = 'daily'"))
  }

  @Test fun removeSeriesCancelsRepeatingAndDeletesOneTime() {
    add("daily", daily); add("once")
    execute("id" to "daily@$t0", "type" to "complete", "revision" to 0)
    // After the completion, the current occurrence is t0 + day, and removing the series goes
    // through it.
    assertEquals("daily@${t0 + day}", execute("id" to "daily@${t0 + day}", "type" to "remove-series"))
    assertEquals("cancelled", text("SELECT status FROM reminders WHERE id = 'daily'"))
    assertEquals("cancelled", text("SELECT lifecycle_state FROM reminder_occurrences WHERE id = ?", "daily@${t0 + day}"))
    assertEquals("once@$t0", execute("id" to "once@$t0", "type" to "remove-series"))
    // A one-time series is deleted outright instead of being marked cancelled.
    assertEquals(0L, DatabaseUtils.queryNumEntries(db, "reminders", "id = 'once'"))
  }

  @Test fun staleRevisionChangesNothing() {
    add("once")
    // 5 differs from the stored revision 0, so the result is null and the state is left unchanged.
    assertNull(execute("id" to "once@$t0", "type" to "complete", "revision" to 5))
    assertEquals("pending", text("SELECT lifecycle_state FROM reminder_occurrences WHERE id = ?", "once@$t0"))
  }

  @Test fun snoozeIsRefusedPastTheOverdueLimitOfItsImportance() {
    // 721 minutes after the due date. With no setting stored, the snooze is refused at this point;
    // with importantOverdueAfterMinutes raised to 800, the same snooze is accepted.
    val late = t0 + 721 * minute
    // Synced at the due time itself, so the occurrence exists before the clock moves to late.
    add("daily", daily, "important", at = t0)
    assertNull(execute("id" to "daily@$t0", "type" to "snooze", "revision" to 0, "triggerAt" to late + minute, at = late))
    db.execSQL("INSERT INTO app_settings (key, value_json) VALUES ('reminder_mode_settings_v1', ?)", arrayOf("""{"importantOverdueAfterMinutes":800}"""))
    assertEquals("daily@$t0", execute("id" to "daily@$t0", "type" to "snooze", "revision" to 0, "triggerAt" to late + minute, at = late))
  }

  @Test fun schemaBelowVersion10IsRefused() {
    add("once")
    // Sets the database's user_version to 9, below the level execute accepts, so the command
    // throws IllegalStateException.
    db.version = 9
    assertThrows(IllegalStateException::class.java) { execute("id" to "once@$t0", "type" to "complete", "revision" to 0) }
  }
}
