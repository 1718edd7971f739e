package com.bribetro.nudexa

import android.content.Context
import java.io.File

object PersistentReminderState {
  /** The reminder database that the app's JS layer creates; OccurrenceEngine only opens it. */
  fun databaseFile(context: Context): File = context.getDatabasePath("nudexa.db")
}
