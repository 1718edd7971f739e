package com.bribetro.nudexa

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

/** Creates the reminder database from src/main/assets/schema.sql, as the app's JS layer does. */
fun createDatabase(context: Context): SQLiteDatabase =
  SQLiteDatabase.openOrCreateDatabase(PersistentReminderState.databaseFile(context).apply { parentFile!!.mkdirs() }, null).apply {
    File("src/main/assets/schema.sql").readText().split(";").filter { it.isNotBlank() }.forEach(::execSQL)
  }

/** A confirmed, active series; rule is its recurrence_json, null for a one-time series. */
fun SQLiteDatabase.addSeries(id: String, anchorAt: Long, rule: String? = null, importance: String = "normal", advanceMinutes: Int? = null) =
  execSQL("""INSERT INTO reminders (id, title, status, series_anchor_state, series_anchor_at, recurrence_json, timezone, importance, advance_notice_minutes)
    VALUES (?, ?, 'active', 'confirmed', ?, ?, 'UTC', ?, ?)""", arrayOf<Any?>(id, "Title $id", anchorAt, rule, importance, advanceMinutes))
