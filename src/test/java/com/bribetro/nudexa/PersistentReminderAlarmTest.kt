/*
 * Checks the alarms that OccurrenceEngine sets through PersistentReminderAlarm, reading back each
 * alarm's series id from its intent data together with its trigger time. sync and execute are
 * called here without a time, so the series are placed relative to System.currentTimeMillis().
 */
package com.bribetro.nudexa

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Android's way in: the alarms OccurrenceEngine keeps and the manifest's receiver they reach. */
@RunWith(RobolectricTestRunner::class)
class PersistentReminderAlarmTest {
  private val context = RuntimeEnvironment.getApplication()
  private val db = createDatabase(context)
  private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
  private val minute = 60_000L
  private val now = System.currentTimeMillis()

  /**
   * Maps series id to trigger time. Because each series' intent has its own data, the map also
   * shows one alarm per series.
   */
  private fun alarmTimes() = alarms.scheduledAlarms.associate { shadowOf(it.operation).savedIntent.data!!.schemeSpecificPart to it.triggerAtTime }

  @Test fun syncSetsOneAlarmAtTheNextSignal() {
    db.addSeries("s", now + 60 * minute)
    OccurrenceEngine.sync(context, "s", false)
    assertEquals(mapOf("s" to now + 60 * minute), alarmTimes())
  }

  @Test fun firedAlarmPostsTheReminderAndSetsTheNextAlarm() {
    db.addSeries("s", now - minute, """{"frequency":"daily"}""", "important")
    OccurrenceEngine.sync(context, "s", false)
    // Fires the alarm's broadcast; idling the main looper delivers it to the receiver.
    alarms.scheduledAlarms.single().operation!!.send()
    shadowOf(Looper.getMainLooper()).idle()
    assertNotNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification("s", 1))
    // The next alarm lands ten minutes after the missed due time (now − 1 minute + 10 minutes),
    // not at the next daily date.
    assertEquals(mapOf("s" to now + 9 * minute), alarmTimes())
  }

  @Test fun bootCompletedSetsTheAlarmOfEveryConfirmedSeries() {
    db.addSeries("a", now + 60 * minute)
    db.addSeries("b", now + 90 * minute)
    // Reaches the receiver the way the system's boot broadcast would; both series are confirmed
    // and active, so both get alarms.
    context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(mapOf("a" to now + 60 * minute, "b" to now + 90 * minute), alarmTimes())
  }

  @Test fun completingAOneTimeSeriesLeavesNoAlarm() {
    db.addSeries("s", now - minute)
    OccurrenceEngine.sync(context, "s", false)
    OccurrenceEngine.execute(context, JSONObject(mapOf("id" to "s@${now - minute}", "type" to "complete", "revision" to 0)))
    // Once the only occurrence is completed, the series has no alarm left.
    assertEquals(emptyMap<String, Long>(), alarmTimes())
  }
}
