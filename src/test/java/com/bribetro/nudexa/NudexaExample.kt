/*
 * Runs the README's scenario once and prints each stage instead of asserting. It creates two
 * series, sends BOOT_COMPLETED so the receiver restores their alarms, and fires every alarm to
 * post notifications. It then sends a snooze and a complete command, built from ids and revisions
 * read back from the database. After each broadcast or PendingIntent send, the main looper is
 * idled, because Robolectric delivers them there. The times come from the real clock, so the
 * printed instants differ on every run.
 */
package com.bribetro.nudexa

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Looper
import java.time.Instant
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start, under Robolectric as the host: it does what lies outside these sources, the
 * app's JS layer (database, commands) and Android (boot, alarms), and prints what happened. Named so
 * that the default test run leaves it out: mvn test -Dtest=NudexaExample.
 */
@RunWith(RobolectricTestRunner::class)
class NudexaExample {
  @Test fun run() {
    val context = RuntimeEnvironment.getApplication()
    val alarmManager = shadowOf(context.getSystemService(AlarmManager::class.java))
    val notificationManager = context.getSystemService(NotificationManager::class.java)
    val now = System.currentTimeMillis()
    val minute = 60_000L
    fun alarms() = alarmManager.scheduledAlarms.joinToString("") {
      "\n   series ${shadowOf(it.operation).savedIntent.data!!.schemeSpecificPart} at ${Instant.ofEpochMilli(it.triggerAtTime)}"
    }

    val db = createDatabase(context)
    // 'daily' starts two minutes before now, so its first date is already due when its alarm
    // fires. For 'once', 15 minutes of advance notice before a date 10 minutes ahead puts the
    // notice time at now − 5 minutes.
    db.addSeries("daily", now - 2 * minute, """{"frequency":"daily"}""", "important")
    db.addSeries("once", now + 10 * minute, advanceMinutes = 15)
    println("1. The JS layer created the database: 'daily' (important, daily from ${Instant.ofEpochMilli(now - 2 * minute)}) " +
      "and 'once' (normal, at ${Instant.ofEpochMilli(now + 10 * minute)}, 15-minute advance notice)")

    context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    println("2. After BOOT_COMPLETED the alarms are:${alarms()}")

    // Sends a snapshot of the alarms, so any alarm that the triggered syncs set again is not fired
    // in this pass.
    alarmManager.scheduledAlarms.toList().forEach { it.operation!!.send() }
    shadowOf(Looper.getMainLooper()).idle()
    println("3. The alarms fired and posted:" + notificationManager.activeNotifications.joinToString("") {
      "\n   tag ${it.tag}, id ${it.id}, channel ${it.notification.channelId}, title '${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}', " +
        "text '${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}'"
    })

    // Commands name the current occurrence and carry its lifecycle_revision; OccurrenceEngineTest
    // shows that a revision that does not match changes nothing.
    fun current(series: String) = DatabaseUtils.stringForQuery(db, "SELECT current_occurrence_id FROM reminders WHERE id = ?", arrayOf(series))
    fun revision(occurrence: String) = DatabaseUtils.longForQuery(db, "SELECT lifecycle_revision FROM reminder_occurrences WHERE id = ?", arrayOf(occurrence))
    val daily = current("daily"); val once = current("once")
    val dailyRevision = revision(daily); val onceRevision = revision(once)
    db.close()
    // The snooze moves the daily occurrence's trigger to ten minutes from now; the printed alarm
    // list shows where each series stands afterwards.
    val snoozed = OccurrenceEngine.execute(context, JSONObject(mapOf("id" to daily, "type" to "snooze", "revision" to dailyRevision, "triggerAt" to now + 10 * minute)))
    val completed = OccurrenceEngine.execute(context, JSONObject(mapOf("id" to once, "type" to "complete", "revision" to onceRevision)))
    println("4. Snooze of $daily by ten minutes returned $snoozed; complete of $once returned $completed; the alarms left are:${alarms()}")
  }
}
