/*
 * Drives delivery through sync at chosen times. It inspects the shadow NotificationManager by tag
 * (the series id) and id: 1 for the reminder, 2 for the advance notice. The text checks rely on
 * the English strings by default and the Russian ones selected through app_language_v1. Every
 * series here is anchored at t0 in UTC.
 */
package com.bribetro.nudexa

import android.app.Notification
import android.app.NotificationManager
import android.database.DatabaseUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Notifications as the alarm delivers them, through OccurrenceEngine.sync(context, id, true). */
@RunWith(RobolectricTestRunner::class)
class OccurrenceNotificationTest {
  private val context = RuntimeEnvironment.getApplication()
  private val db = createDatabase(context)
  private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
  private val minute = 60_000L
  private val t0 = 1_780_000_000_000L

  private fun text(notification: Notification?) = notification!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  @Test fun dueSignalPostsTheReminderOnItsImportanceChannel() {
    db.addSeries("s", t0, importance = "important")
    // One minute after t0, the series' only date is due.
    OccurrenceEngine.sync(context, "s", true, t0 + minute)
    val posted = notifications.getNotification("s", 1)
    assertEquals("important", posted.channelId)
    assertEquals("Title s", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    // The occurrence has no note, so the body is the scheduled-for text.
    assertTrue(text(posted).startsWith("Scheduled for"))
  }

  @Test fun appLanguageChoosesTheText() {
    db.addSeries("s", t0)
    // The setting's value is a JSON string, hence the quotes inside the SQL literal.
    db.execSQL("INSERT INTO app_settings (key, value_json) VALUES ('app_language_v1', '\"ru\"')")
    OccurrenceEngine.sync(context, "s", true, t0 + minute)
    assertTrue(text(notifications.getNotification("s", 1)).startsWith("Запланировано на"))
  }

  @Test fun advanceNoticeIsPostedOnce() {
    db.addSeries("s", t0, advanceMinutes = 15)
    // The first sync, at t0 − 20 minutes, comes before the notice time. The second lands exactly
    // on t0 − 15, so the lead reads as 15 minutes.
    OccurrenceEngine.sync(context, "s", false, t0 - 20 * minute)
    OccurrenceEngine.sync(context, "s", true, t0 - 15 * minute)
    val posted = notifications.getNotification("s", 2)
    assertEquals("advance", posted.channelId)
    assertEquals("Starts in 15 minutes", text(posted))
    // Dismisses the notice as a user would; the later sync must not post it again.
    context.getSystemService(NotificationManager::class.java).cancel("s", 2)
    OccurrenceEngine.sync(context, "s", true, t0 - 10 * minute)
    assertNull(notifications.getNotification("s", 2))
  }

  @Test fun disabledNotificationsLeaveTheSignalDue() {
    // With notifications off, nothing is posted. next_signal_at stays at t0, so the reminder is
    // still due for a later sync.
    notifications.setNotificationsEnabled(false)
    db.addSeries("s", t0)
    OccurrenceEngine.sync(context, "s", true, t0 + minute)
    assertEquals(0, notifications.size())
    assertEquals("$t0", DatabaseUtils.stringForQuery(db, "SELECT next_signal_at FROM reminder_occurrences WHERE reminder_id = 's'", null))
  }
}
