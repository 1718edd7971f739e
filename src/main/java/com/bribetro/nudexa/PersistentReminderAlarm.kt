/*
 * The app's receiver and its alarms: one exact wake-up per series, whose broadcast hands the series
 * id to OccurrenceEngine.sync to deliver what is due, and BOOT_COMPLETED, which runs
 * OccurrenceEngine.restore so that every confirmed series gets its alarm back.
 */
package com.bribetro.nudexa

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

class PersistentReminderAlarm : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == Intent.ACTION_BOOT_COMPLETED) OccurrenceEngine.restore(context)
    else intent.data?.schemeSpecificPart?.let { OccurrenceEngine.sync(context, it, true) }
  }

  companion object {
    /** The series id is the intent's data, so each series has its own PendingIntent. */
    private fun intent(context: Context, id: String): PendingIntent = PendingIntent.getBroadcast(context, 0,
      Intent(context, PersistentReminderAlarm::class.java).setData(Uri.fromParts("nudexa-alarm", id, null)),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Wakes the device at `at` for series id; the alarm carries the id alone, the rest is read again on sync. */
    @Suppress("UNUSED_PARAMETER")
    fun schedule(context: Context, id: String, title: String, body: String, at: Long, notificationId: Int, ongoing: Boolean) {
      context.getSystemService(AlarmManager::class.java).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent(context, id))
    }

    fun cancel(context: Context, id: String) {
      context.getSystemService(AlarmManager::class.java).cancel(intent(context, id))
    }
  }
}
