/*
 * Keeps the per-occurrence state of reminder series in SQLite. execute applies a user command
 * (complete, skip, snooze, reopen, remove, remove-series), sync decides whether to post a signal
 * or an advance notice and when to wake next, and restore runs sync for every confirmed series.
 * Both execute and sync resolve the series, call reconcile so the current occurrence points at the
 * right date, and make all writes in one transaction. Rows travel as JSONObject maps built by row,
 * keyed by column name. Notifications and alarms are touched only after the transaction ends, and
 * the three entry points are @Synchronized on the object.
 */
package com.bribetro.nudexa

import android.app.NotificationManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object OccurrenceEngine {
  /**
   * Opens the existing file read-write without creating it. Foreign keys are enabled so the
   * schema's key rules apply on this connection. Schema versions below 10 close the connection and
   * are refused with IllegalStateException instead of being migrated.
   */
  private fun open(context: Context): SQLiteDatabase {
    val db = SQLiteDatabase.openDatabase(PersistentReminderState.databaseFile(context).absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
    db.setForeignKeyConstraintsEnabled(true)
    if (db.version < 10) {
      db.close()
      throw IllegalStateException("Нужна миграция базы напоминаний")
    }
    return db
  }

  /**
   * Returns the first row as a JSONObject, or null when there is none, and ignores any further
   * rows. SQL NULL becomes JSONObject.NULL, integer columns become Long and any other column is
   * read as a string. For example, scheduled_for 5000 and a NULL note give
   * {"scheduled_for":5000,"note":null}.
   */
  private fun row(db: SQLiteDatabase, query: String, vararg args: String): JSONObject? = db.rawQuery(query, args).use { cursor ->
    if (!cursor.moveToFirst()) return null
    JSONObject().also { json ->
      cursor.columnNames.forEachIndexed { index, name ->
        json.put(name, when {
          cursor.isNull(index) -> JSONObject.NULL
          cursor.getType(index) == android.database.Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
          else -> cursor.getString(index)
        })
      }
    }
  }

  /**
   * Takes either a series id or an occurrence id and returns the series id. Series ids are tried
   * first, and the result is null when neither table has the id.
   */
  private fun seriesId(db: SQLiteDatabase, id: String): String? =
    row(db, "SELECT id FROM reminders WHERE id = ?", id)?.getString("id")
      ?: row(db, "SELECT reminder_id FROM reminder_occurrences WHERE id = ?", id)?.getString("reminder_id")

  /**
   * Only a "confirmed" anchor is accepted; any other state throws. A missing, blank or literal
   * "null" recurrence_json passes a null rule.
   */
  private fun rule(series: JSONObject): OccurrenceRecurrence {
    if (series.getString("series_anchor_state") != "confirmed") throw IllegalStateException("Подтвердите расписание старой серии")
    val raw = series.optString("recurrence_json", "null").takeIf { it != "null" && it.isNotBlank() }
    return OccurrenceRecurrence(series.getLong("series_anchor_at"), raw?.let(::JSONObject), series.getString("timezone"))
  }

  /**
   * Builds the occurrence id as "<seriesId>@<millis>", for example "r1@5000". INSERT OR IGNORE
   * makes the call idempotent: an existing row keeps its state. A new row snapshots title, note,
   * category and attachment links and starts pending, with its signal at the scheduled time. The
   * final lookup uses reminder_id and scheduled_for, and the !! fails if the series row is absent.
   */
  private fun ensureOccurrence(db: SQLiteDatabase, id: String, at: Long): JSONObject {
    val occurrenceId = "$id@$at"
    db.execSQL("""INSERT OR IGNORE INTO reminder_occurrences
      (id, reminder_id, scheduled_for, trigger_at, state, lifecycle_state, next_signal_at,
       occurrence_title, occurrence_note, occurrence_category_id, content_snapshot)
      SELECT ?, ?, ?, ?, 'scheduled', 'pending', ?, title, note, category_id, 1
      FROM reminders WHERE id = ?""", arrayOf<Any?>(occurrenceId, id, at, at, at, id))
    db.execSQL("""INSERT OR IGNORE INTO occurrence_attachment_links (occurrence_id, asset_id, sort_order)
      SELECT ?, asset_id, sort_order FROM reminder_attachment_links WHERE reminder_id = ?""", arrayOf(occurrenceId, id))
    return row(db, "SELECT * FROM reminder_occurrences WHERE reminder_id = ? AND scheduled_for = ?", id, at.toString())!!
  }

  /**
   * Returns the first later date whose occurrence is absent or still pending. Long.MAX_VALUE is
   * the end marker. Example: dates 100, 200 and 300 with 200 skipped; nextAllowed(after = 100)
   * rejects 200 and returns 300.
   */
  private fun nextAllowed(db: SQLiteDatabase, id: String, recurrence: OccurrenceRecurrence, after: Long): Long {
    var next = recurrence.next(after)
    while (next != Long.MAX_VALUE) {
      val existing = row(db, "SELECT lifecycle_state FROM reminder_occurrences WHERE reminder_id = ? AND scheduled_for = ?", id, next.toString())
      if (existing == null || existing.optString("lifecycle_state") == "pending") return next
      next = recurrence.next(next)
    }
    return Long.MAX_VALUE
  }

  /**
   * The payload revision is the snapshot's lifecycle_revision plus one. That equals the stored
   * value after the update each caller runs before this.
   */
  private fun event(db: SQLiteDatabase, occurrence: JSONObject, type: String, now: Long) {
    db.execSQL("INSERT INTO reminder_events (id, reminder_id, occurrence_id, event_type, payload_json, created_at) VALUES (?, ?, ?, ?, ?, ?)",
      arrayOf(UUID.randomUUID().toString(), occurrence.getString("reminder_id"), occurrence.getString("id"), type,
        JSONObject().put("revision", occurrence.getLong("lifecycle_revision") + 1).put("scheduledFor", occurrence.getLong("scheduled_for")).toString(), now))
  }

  /**
   * Moves current_occurrence_id to the occurrence that should be current now and returns it.
   * Returns null when the series is not active or has no allowed date left. It starts from the
   * stored current occurrence, or the anchor occurrence when none is set or found.
   */
  private fun reconcile(db: SQLiteDatabase, series: JSONObject, now: Long): JSONObject? {
    if (series.getString("status") != "active") return null
    val id = series.getString("id")
    val recurrence = rule(series)
    var occurrence = series.takeIf { !it.isNull("current_occurrence_id") }?.let { current ->
      row(db, "SELECT * FROM reminder_occurrences WHERE id = ?", current.getString("current_occurrence_id"))
    } ?: ensureOccurrence(db, id, series.getLong("series_anchor_at"))
    if (recurrence.repeating) {
      // Scans past recurrence dates from newest to oldest and stops at the current date. The first
      // date that is not skipped or cancelled becomes current. Example: current 100, past dates
      // 200 and 300, with 300 skipped; 300 is passed over and 200 is chosen.
      for (index in recurrence.indexAtOrBefore(now) downTo 0) {
        val date = recurrence.at(index)
        if (date <= occurrence.getLong("scheduled_for")) break
        val state = row(db, "SELECT lifecycle_state FROM reminder_occurrences WHERE reminder_id = ? AND scheduled_for = ?", id, date.toString())
        if (state == null || state.optString("lifecycle_state") !in listOf("skipped", "cancelled")) {
          // Older pending occurrences are superseded: their signals stop, but they stay pending.
          db.execSQL("""UPDATE reminder_occurrences SET signals_superseded_at = ?, next_signal_at = NULL,
            lifecycle_revision = lifecycle_revision + 1 WHERE reminder_id = ? AND scheduled_for < ?
            AND lifecycle_state = 'pending' AND signals_superseded_at IS NULL""", arrayOf<Any?>(date, id, date))
          occurrence = ensureOccurrence(db, id, date)
          break
        }
      }
    }
    // A resolved current occurrence is replaced by the next allowed date. When there is none,
    // next_trigger_at is cleared and the pointer is left unchanged.
    if (occurrence.optString("lifecycle_state") != "pending") {
      val next = nextAllowed(db, id, recurrence, occurrence.getLong("scheduled_for"))
      if (next == Long.MAX_VALUE) {
        db.execSQL("UPDATE reminders SET next_trigger_at = NULL WHERE id = ?", arrayOf(id))
        return null
      }
      occurrence = ensureOccurrence(db, id, next)
    }
    // trigger_at is stored, not scheduled_for, so a snooze shifts next_trigger_at.
    db.execSQL("UPDATE reminders SET current_occurrence_id = ?, next_trigger_at = ? WHERE id = ?",
      arrayOf(occurrence.getString("id"), occurrence.getLong("trigger_at"), id))
    return occurrence
  }

  /**
   * Returns the affected occurrence id, or null when the command is stale or not applicable.
   * Except for removals, input.revision must equal the stored lifecycle_revision.
   */
  private fun command(db: SQLiteDatabase, series: JSONObject, input: JSONObject, now: Long): String? {
    val id = series.getString("id"); val occurrenceId = input.getString("id")
    val occurrence = row(db, "SELECT * FROM reminder_occurrences WHERE id = ? AND reminder_id = ?", occurrenceId, id)
    if (input.getString("type") in listOf("remove", "remove-series")) {
      // "remove" cancels only that occurrence, and only when it is not current or the series is
      // already cancelled. Otherwise it falls through to the series-wide removal.
      if (input.getString("type") == "remove" && occurrence != null &&
        (occurrenceId != series.optString("current_occurrence_id") || series.getString("status") == "cancelled")) {
        db.execSQL("UPDATE reminder_occurrences SET lifecycle_state = 'cancelled', state = 'cancelled', next_signal_at = NULL, resolved_at = ?, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf<Any?>(now, occurrenceId))
        return occurrenceId
      }
      // A repeating series is kept as cancelled. Pending occurrences after now become cancelled,
      // while earlier ones stay pending with their signals superseded. A one-time series row is
      // deleted.
      if (rule(series).repeating) {
        db.execSQL("UPDATE reminders SET status = 'cancelled', next_trigger_at = NULL, updated_at = ? WHERE id = ?", arrayOf(now, id))
        db.execSQL("""UPDATE reminder_occurrences SET lifecycle_state = CASE WHEN scheduled_for > ? THEN 'cancelled' ELSE lifecycle_state END,
          next_signal_at = NULL, signals_superseded_at = COALESCE(signals_superseded_at, ?), lifecycle_revision = lifecycle_revision + 1
          WHERE reminder_id = ? AND lifecycle_state = 'pending'""", arrayOf<Any?>(now, now, id))
        return occurrenceId
      }
      db.execSQL("DELETE FROM reminders WHERE id = ?", arrayOf(id)); return occurrenceId
    }
    if (occurrence == null) throw IllegalStateException("Срабатывание не найдено")
    if (occurrence.getLong("lifecycle_revision") != input.getLong("revision")) return null
    if (input.getString("type") == "reopen") {
      if (occurrence.getString("lifecycle_state") != "completed") return null
      // Reopening gives the occurrence back a signal only if trigger_at is still ahead and it was
      // not superseded. A one-time series returns to active.
      db.execSQL("UPDATE reminder_occurrences SET lifecycle_state = 'pending', state = 'scheduled', resolved_at = NULL, next_signal_at = CASE WHEN trigger_at > ? AND signals_superseded_at IS NULL THEN trigger_at ELSE NULL END, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf<Any?>(now, occurrenceId))
      if (!rule(series).repeating) db.execSQL("UPDATE reminders SET status = 'active', completed_at = NULL WHERE id = ?", arrayOf(id))
      event(db, occurrence, "rescheduled", now)
      return occurrenceId
    }
    if (occurrence.getString("lifecycle_state") != "pending") return null
    // Only complete is allowed on a series that is not active.
    if (input.getString("type") != "complete" && series.getString("status") != "active") return null
    when (input.getString("type")) {
      "complete" -> {
        db.execSQL("UPDATE reminder_occurrences SET lifecycle_state = 'completed', state = 'completed', resolved_at = ?, next_signal_at = NULL, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf<Any?>(now, occurrenceId))
        if (!rule(series).repeating) db.execSQL("UPDATE reminders SET status = 'completed', completed_at = ?, next_trigger_at = NULL WHERE id = ?", arrayOf<Any?>(now, id))
        event(db, occurrence, "completed", now)
      }
      "skip" -> {
        // scheduledFor must be an exact date of a repeating series. A future date without a row is
        // created first, and a target that is not pending returns null. The revision checked above
        // belongs to input.id, not to the target.
        val target = if (input.has("scheduledFor")) {
          val selected = input.getLong("scheduledFor"); val recurrence = rule(series)
          if (!recurrence.repeating || recurrence.at(recurrence.indexAtOrBefore(selected)) != selected) throw IllegalArgumentException("Дата не входит в серию")
          ensureOccurrence(db, id, selected).also { if (it.getString("lifecycle_state") != "pending") return null }
        } else throw IllegalStateException("Неизвестное действие")
        db.execSQL("UPDATE reminder_occurrences SET lifecycle_state = 'skipped', state = 'skipped', resolved_at = ?, next_signal_at = NULL, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf<Any?>(now, target.getString("id")))
        event(db, target, "skipped", now)
      }
      "snooze" -> {
        if (!occurrence.isNull("signals_superseded_at")) return null
        val settings = row(db, "SELECT value_json FROM app_settings WHERE key = 'reminder_mode_settings_v1'")?.let { JSONObject(it.optString("value_json")) } ?: JSONObject()
        val dueAt = occurrence.getLong("trigger_at")
        // Snooze needs a due (trigger_at ≤ now), unsuperseded occurrence that is not too overdue.
        // Normal must be due since local midnight, important within 720 minutes and other levels
        // within 60 minutes by default. Example: persistent, due 90 minutes ago, gives null.
        val stillAllowed = when (series.getString("importance")) {
          "normal" -> dueAt >= Calendar.getInstance().apply { timeInMillis = now; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
          "important" -> dueAt >= now - settings.optInt("importantOverdueAfterMinutes", 720) * 60_000L
          else -> dueAt >= now - settings.optInt("persistentOverdueAfterMinutes", 60) * 60_000L
        }
        if (!stillAllowed || dueAt > now) return null
        val snoozedAt = input.getLong("triggerAt")
        if (snoozedAt <= now) throw IllegalArgumentException("Время отложения должно быть в будущем")
        // Moving trigger_at and resetting signal_count restarts the repeat-signal schedule from
        // the new time.
        db.execSQL("UPDATE reminder_occurrences SET trigger_at = ?, next_signal_at = ?, signal_count = 0, state = 'snoozed', snooze_count = snooze_count + 1, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf<Any?>(snoozedAt, snoozedAt, occurrenceId))
        event(db, occurrence, "snoozed", now)
      }
      else -> throw IllegalStateException("Неизвестное действие")
    }
    db.execSQL("UPDATE reminders SET updated_at = ? WHERE id = ?", arrayOf(now, id))
    return occurrenceId
  }

  /**
   * Reconciles first so the command sees the real current occurrence, then reconciles again so the
   * pointer moves past a completed or skipped one. Returns null when the id matches no series.
   */
  @Synchronized fun execute(context: Context, input: JSONObject, now: Long = System.currentTimeMillis()): String? {
    var seriesIdentifier: String? = null; var result: String? = null; var cancel = false
    open(context).use { db ->
      db.beginTransaction()
      try {
        seriesIdentifier = seriesId(db, input.getString("id"))
        seriesIdentifier?.let { id -> row(db, "SELECT * FROM reminders WHERE id = ?", id)?.also { series ->
          reconcile(db, series, now)
          val current = row(db, "SELECT * FROM reminders WHERE id = ?", id)!!
          val currentId = current.optString("current_occurrence_id")
          val currentDate = row(db, "SELECT scheduled_for FROM reminder_occurrences WHERE id = ?", currentId)
          // Computed before command because the pointer may move afterward. It is true for
          // remove-series, or for a command on the current id, except a skip aimed at another
          // date.
          cancel = (input.getString("type") == "remove-series" || input.getString("id") == currentId &&
            (input.getString("type") != "skip" || currentDate != null && input.optLong("scheduledFor") == currentDate.getLong("scheduled_for")))
          result = command(db, current, input, now)
          row(db, "SELECT * FROM reminders WHERE id = ?", id)?.let { reconcile(db, it, now) }
        } }
        db.setTransactionSuccessful()
      } finally { db.endTransaction() }
    }
    seriesIdentifier?.let { id ->
      // Notification ids per series: 1 = reminder signal, 2 = advance notice
      if (result != null && cancel) context.getSystemService(NotificationManager::class.java).let {
        it.cancel(id, 1)
        it.cancel(id, 2)
      }
      // Runs even when the command was refused, so the alarm is always rebuilt.
      PersistentReminderAlarm.cancel(context, id); sync(context, id, false, now)
    }
    return result
  }

  /**
   * targetId may be a series or an occurrence id. publish and publishAdvance are parameters, so
   * the posting step can be replaced.
   */
  @Synchronized fun sync(
    context: Context,
    targetId: String,
    deliver: Boolean,
    now: Long = System.currentTimeMillis(),
    publish: (Context, JSONObject, JSONObject) -> Unit = OccurrenceNotification::show,
    publishAdvance: (Context, JSONObject, JSONObject, Int) -> Unit = OccurrenceNotification::showAdvance
  ) {
    var series: JSONObject? = null; var occurrence: JSONObject? = null; var signalled = false
    var synced = false; var nextAlarm: Long? = null
    open(context).use { db -> seriesId(db, targetId)?.let { id ->
      db.beginTransaction()
      try {
        series = row(db, "SELECT * FROM reminders WHERE id = ?", id)!!
        // Returning here leaves the transaction unmarked and synced false, so no alarm or
        // notification is touched.
        if (series!!.getString("series_anchor_state") != "confirmed") return@use
        occurrence = reconcile(db, series!!, now)
        occurrence?.let { current ->
          val fallback = nextAllowed(db, id, rule(series!!), current.getLong("scheduled_for"))
          var nextSignal = if (current.isNull("next_signal_at")) null else current.getLong("next_signal_at")
          val notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled()
          val preMinutes = if (series!!.isNull("advance_notice_minutes")) 0 else series!!.getLong("advance_notice_minutes").toInt()
          val preAt = current.getLong("trigger_at") - preMinutes * 60_000L
          // Advance notice applies only to an untouched pending occurrence without a prior notice.
          // Example: trigger in 30 minutes with a 15-minute notice sets preAlarm 15 minutes ahead,
          // and preDue is false.
          val preEligible = preMinutes > 0 && current.isNull("advance_notified_at") && current.optString("state") == "scheduled" &&
            current.optString("lifecycle_state") == "pending" && current.isNull("signals_superseded_at")
          val preAlarm = if (preEligible && preAt > now) preAt else null
          val preDue = preEligible && now >= preAt && ((current.getLong("trigger_at") - now) / 60_000L).toInt() >= 1
          val alarmMinutes = ((current.getLong("trigger_at") - now) / 60_000L).toInt()
          // With notifications disabled, the signal stays due and is not counted.
          if (deliver && nextSignal != null && nextSignal <= now && current.isNull("signals_superseded_at") && notificationsAllowed) {
            val language = row(db, "SELECT value_json FROM app_settings WHERE key = 'app_language_v1'")
              ?.optString("value_json")?.trim()?.removeSurrounding("\"") ?: "system"
            publish(context, series!!.apply { put("notification_language", language) }, current)
            val policy = row(db, "SELECT value_json FROM app_settings WHERE key = 'reminder_mode_settings_v1'")?.let { JSONObject(it.optString("value_json")) } ?: JSONObject()
            val count = current.getInt("signal_count") + 1
            // Persistent repeats every persistentIntervalMinutes from now (default 10, at least
            // 1). Important takes the earliest offset from trigger_at that is still ahead.
            // Example: trigger T, now T+12, offsets 10/30/60 give T+30, and null once all have
            // passed.
            nextSignal = when (series!!.getString("importance")) {
              "persistent" -> now + policy.optInt("persistentIntervalMinutes", 10).coerceAtLeast(1) * 60_000L
              "important" -> (policy.optJSONArray("importantRepeatIntervalsMinutes") ?: JSONArray("[10,30,60]")).let { offsets ->
                (0 until offsets.length()).map { current.getLong("trigger_at") + offsets.getLong(it) * 60_000L }.filter { it > now }.minOrNull()
              }
              else -> null
            }
            db.execSQL("UPDATE reminder_occurrences SET signal_count = ?, last_notified_at = ?, next_signal_at = ?, state = 'triggered' WHERE id = ?", arrayOf<Any?>(count, now, nextSignal, current.getString("id")))
            signalled = true
          } else {
            if (deliver && preDue && notificationsAllowed) {
              val language = row(db, "SELECT value_json FROM app_settings WHERE key = 'app_language_v1'")
                ?.optString("value_json")?.trim()?.removeSurrounding("\"") ?: "system"
              publishAdvance(context, series!!.apply { put("notification_language", language) }, current, alarmMinutes)
              // The in-memory copy is updated too, so the cleanup below sees the notice as sent.
              current.put("advance_notified_at", now)
              db.execSQL("UPDATE reminder_occurrences SET advance_notified_at = ? WHERE id = ?", arrayOf<Any?>(now, current.getString("id")))
            }
            signalled = false
          }
          // Signal and advance times are dropped when notifications are disabled, leaving only the
          // next series date.
          nextAlarm = listOfNotNull(if (notificationsAllowed) nextSignal else null, if (fallback == Long.MAX_VALUE) null else fallback, if (notificationsAllowed) preAlarm else null).minOrNull()
        }
        db.setTransactionSuccessful()
      } finally { db.endTransaction() }
      synced = true
    } }
    if (!synced) return
    val id = series!!.getString("id")
    PersistentReminderAlarm.cancel(context, id)
    context.getSystemService(NotificationManager::class.java).let {
      // Do not let a previously displayed advance notification for this
      // occurrence survive a transition to a different current occurrence.
      val currentStillMatches = occurrence != null &&
        series!!.optString("current_occurrence_id") == occurrence!!.getString("id")
      if (signalled || occurrence == null || occurrence!!.isNull("advance_notified_at") || !currentStillMatches) {
        it.cancel(id, 2)
      }
      if (!signalled && !currentStillMatches) {
        it.cancel(id, 1)
      }
    }
    // Flooring at now + 100 ms makes an overdue time fire shortly.
    nextAlarm?.let { PersistentReminderAlarm.schedule(context, id, "", "", maxOf(it, now + 100), 1, false) }
  }

  /**
   * Ids are collected and the connection closed before syncing, because sync opens its own. A
   * failure is logged for that series alone, and the rest still run.
   */
  @Synchronized fun restore(context: Context) {
    if (!PersistentReminderState.databaseFile(context).exists()) return
    val ids = mutableListOf<String>()
    open(context).use { db ->
      db.rawQuery("SELECT id FROM reminders WHERE series_anchor_state = 'confirmed'", null).use { cursor ->
        while (cursor.moveToNext()) ids += cursor.getString(0)
      }
    }
    ids.forEach { id ->
      try {
        sync(context, id, false)
      } catch (e: Exception) {
        Log.e("NudexaEngine", "Recovery failed: $id", e)
      }
    }
  }

}
