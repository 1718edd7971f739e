/*
 * Posts a series' notifications with tag = series id: id 1 is the reminder signal on the channel of
 * the series' importance, id 2 the advance notice. series and occurrence are OccurrenceEngine's
 * rows; series.notification_language is a language tag, or "system" for the device's language.
 */
package com.bribetro.nudexa

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Keeps no mutable state: each call reads only the series and occurrence rows it is given, and
 * recreates its channel before posting.
 */
object OccurrenceNotification {
  // Channel id to its name, description and importance.
  private val channels = mapOf(
    "normal" to Triple(R.string.notification_channel_normal, R.string.notification_channel_normal_description, NotificationManager.IMPORTANCE_DEFAULT),
    "important" to Triple(R.string.notification_channel_important, R.string.notification_channel_important_description, NotificationManager.IMPORTANCE_HIGH),
    "persistent" to Triple(R.string.notification_channel_persistent, R.string.notification_channel_persistent_description, NotificationManager.IMPORTANCE_HIGH),
    "advance" to Triple(R.string.notification_channel_advance, R.string.notification_channel_advance_description, NotificationManager.IMPORTANCE_DEFAULT))

  fun show(context: Context, series: JSONObject, occurrence: JSONObject) {
    // Resolved once, so the body text, the date format's locale and the channel's name and
    // description all come from the same language.
    val localized = localized(context, series)
    // org.json's isNull is true for both a missing key and a JSON null, so either one falls back
    // to the scheduled-for text. That text formats the date in the localized locale and in the
    // series' own timezone, not the device's.
    val text = occurrence.takeUnless { it.isNull("occurrence_note") }?.getString("occurrence_note")
      ?: localized.getString(R.string.notification_scheduled_for,
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, localized.resources.configuration.locales[0])
          .apply { timeZone = TimeZone.getTimeZone(series.getString("timezone")) }.format(Date(occurrence.getLong("scheduled_for"))))
    // The importance string is used directly as the channel id. It must be one of the keys in
    // channels, or getValue in post throws NoSuchElementException.
    post(context, localized, series, occurrence, series.getString("importance"), 1, text)
  }

  /**
   * Posts with id 2 on the "advance" channel, so the notice sits beside a reminder with id 1
   * rather than replacing it.
   */
  fun showAdvance(context: Context, series: JSONObject, occurrence: JSONObject, minutes: Int) {
    val localized = localized(context, series)
    // Picks the largest unit that fits and truncates by integer division. For example, 15 gives
    // "15 minutes", 90 gives 90 / 60 = 1 hour and 2880 gives 2880 / 1440 = 2 days.
    val (plural, count) = when {
      minutes < 60 -> R.plurals.notification_advance_minutes to minutes
      minutes < 1440 -> R.plurals.notification_advance_hours to minutes / 60
      else -> R.plurals.notification_advance_days to minutes / 1440
    }
    // The first count selects the plural form by the localized locale's rules; the second fills
    // the number into the text.
    val lead = localized.resources.getQuantityString(plural, count, count)
    post(context, localized, series, occurrence, "advance", 2, localized.getString(R.string.notification_advance_body, lead))
  }

  /**
   * An absent key reads as "system". The Configuration is copied before setLocale, so the app's
   * own resources keep their locale.
   */
  private fun localized(context: Context, series: JSONObject): Context = series.optString("notification_language", "system").let { tag ->
    if (tag == "system") context
    else context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) })
  }

  /** Creates the channel in the notification's language before posting to it; the title falls back to the series' title. */
  private fun post(context: Context, localized: Context, series: JSONObject, occurrence: JSONObject, channel: String, id: Int, text: String) {
    val manager = context.getSystemService(NotificationManager::class.java)
    val (name, description, importance) = channels.getValue(channel)
    // Creating a channel that already exists updates its name and description, but on Android the
    // importance is fixed once the channel first exists. So later posts rename the channel in the
    // current language but cannot change its importance.
    manager.createNotificationChannel(NotificationChannel(channel, localized.getString(name), importance).apply { this.description = localized.getString(description) })
    val title = occurrence.takeUnless { it.isNull("occurrence_title") }?.getString("occurrence_title") ?: series.getString("title")
    // With the series id as tag, a new post of the same kind for a series replaces the earlier
    // one.
    manager.notify(series.getString("id"), id, Notification.Builder(context, channel)
      .setSmallIcon(R.drawable.notification_icon)
      .setColor(context.getColor(R.color.notification_icon_color))
      .setContentTitle(title)
      .setContentText(text)
      .build())
  }
}
