-- The reminder database as the app's JS layer creates it: the tables and columns OccurrenceEngine
-- reads and writes. Times are epoch milliseconds.
PRAGMA user_version = 10;

CREATE TABLE reminders (
  id TEXT PRIMARY KEY,
  title TEXT,
  note TEXT,
  category_id TEXT,
  status TEXT,
  series_anchor_state TEXT,
  series_anchor_at INTEGER,
  recurrence_json TEXT,
  timezone TEXT,
  importance TEXT,
  advance_notice_minutes INTEGER,
  current_occurrence_id TEXT,
  next_trigger_at INTEGER,
  completed_at INTEGER,
  updated_at INTEGER
);

CREATE TABLE reminder_occurrences (
  id TEXT PRIMARY KEY,
  reminder_id TEXT REFERENCES reminders (id) ON DELETE CASCADE,
  scheduled_for INTEGER,
  trigger_at INTEGER,
  state TEXT,
  lifecycle_state TEXT,
  lifecycle_revision INTEGER DEFAULT 0,
  next_signal_at INTEGER,
  signals_superseded_at INTEGER,
  resolved_at INTEGER,
  signal_count INTEGER DEFAULT 0,
  snooze_count INTEGER DEFAULT 0,
  last_notified_at INTEGER,
  advance_notified_at INTEGER,
  occurrence_title TEXT,
  occurrence_note TEXT,
  occurrence_category_id TEXT,
  content_snapshot INTEGER,
  UNIQUE (reminder_id, scheduled_for)
);

CREATE TABLE reminder_attachment_links (
  reminder_id TEXT REFERENCES reminders (id) ON DELETE CASCADE,
  asset_id TEXT,
  sort_order INTEGER,
  PRIMARY KEY (reminder_id, asset_id)
);

CREATE TABLE occurrence_attachment_links (
  occurrence_id TEXT REFERENCES reminder_occurrences (id) ON DELETE CASCADE,
  asset_id TEXT,
  sort_order INTEGER,
  PRIMARY KEY (occurrence_id, asset_id)
);

CREATE TABLE reminder_events (
  id TEXT PRIMARY KEY,
  reminder_id TEXT REFERENCES reminders (id) ON DELETE CASCADE,
  occurrence_id TEXT REFERENCES reminder_occurrences (id) ON DELETE CASCADE,
  event_type TEXT,
  payload_json TEXT,
  created_at INTEGER
);

CREATE TABLE app_settings (
  key TEXT PRIMARY KEY,
  value_json TEXT
);
