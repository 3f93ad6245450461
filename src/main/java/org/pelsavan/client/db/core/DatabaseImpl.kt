/*
 * Builds a SQLDelight database on one SqlDriver. The constructor passes that driver to every query
 * object and to TransacterImpl, which supplies transactions on it. The nested schema creates the
 * version 3 tables directly for a new database and upgrades older ones step by step. migrate
 * splits the version range at each callback's afterVersion: it migrates up to that point, runs the
 * callback, and then continues.
 */
package org.pelsavan.client.db.core

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import org.pelsavan.client.db.ConfigQueries
import org.pelsavan.client.db.Database
import org.pelsavan.client.db.LogEntryQueries
import org.pelsavan.client.db.PositionQueries
import org.pelsavan.client.db.StateQueries

internal class DatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), Database {
  override val configQueries: ConfigQueries = ConfigQueries(driver)

  override val logEntryQueries: LogEntryQueries = LogEntryQueries(driver)

  override val positionQueries: PositionQueries = PositionQueries(driver)

  override val stateQueries: StateQueries = StateQueries(driver)

  /**
   * create builds the final layout directly, so its tables must match what the migrations produce
   * at version 3.
   */
  object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 3

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // CHECK (id = 1) allows at most one row, which holds the configuration as JSON text. State
      // below uses the same single-row pattern.
      driver.execute(null, """CREATE TABLE Config (
          |    id INTEGER PRIMARY KEY NOT NULL CHECK (id = 1),
          |    json TEXT NOT NULL
          |)""".trimMargin(), 0)
      driver.execute(null, """CREATE TABLE LogEntry (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    time INTEGER NOT NULL,
          |    message TEXT NOT NULL
          |)""".trimMargin(), 0)
      driver.execute(null, """CREATE TABLE Position (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    latitude REAL,
          |    longitude REAL,
          |    accuracy REAL,
          |    time INTEGER NOT NULL,
          |    altitude REAL,
          |    speed REAL,
          |    bearing REAL,
          |    battery INTEGER,
          |    charging INTEGER
          |)""".trimMargin(), 0)
      driver.execute(null, """CREATE TABLE State (
          |    id INTEGER PRIMARY KEY NOT NULL CHECK (id = 1),
          |    json TEXT NOT NULL
          |)""".trimMargin(), 0)
      return QueryResult.Unit
    }

    // A step runs only when the range crosses it: old 1 to new 3 runs both steps, while old 2 to
    // new 3 runs only the Position rebuild.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1) {
        if (newVersion > 1) {
          // IF NOT EXISTS keeps this step from failing when a State table is already present.
          driver.execute(null, """CREATE TABLE IF NOT EXISTS State (
              |    id INTEGER PRIMARY KEY NOT NULL CHECK (id = 1),
              |    json TEXT NOT NULL
              |)""".trimMargin(), 0)
        }
      }
      if (oldVersion <= 2) {
        if (newVersion > 2) {
          // The table is rebuilt by renaming the old one, creating the new layout with the added
          // charging column, and copying the rows across.
          driver.execute(null, "ALTER TABLE Position RENAME TO Position_old", 0)
          driver.execute(null, """CREATE TABLE Position (
              |    id INTEGER PRIMARY KEY AUTOINCREMENT,
              |    latitude REAL,
              |    longitude REAL,
              |    accuracy REAL,
              |    time INTEGER NOT NULL,
              |    altitude REAL,
              |    speed REAL,
              |    bearing REAL,
              |    battery INTEGER,
              |    charging INTEGER
              |)""".trimMargin(), 0)
          // Neither id nor charging is copied, so migrated rows get fresh AUTOINCREMENT ids and a
          // NULL charging value.
          driver.execute(null, """INSERT INTO Position(latitude, longitude, accuracy, time, altitude, speed, bearing, battery)
              |SELECT latitude, longitude, accuracy, time, altitude, speed, bearing, battery
              |FROM Position_old""".trimMargin(), 0)
          // The old table is dropped only after its rows have been copied into the new one.
          driver.execute(null, "DROP TABLE Position_old", 0)
        }
      }
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Example: old 1, new 3, callback afterVersion 1. The filter keeps it because 1 <= 1 < 3.
      // migrateInternal(1, 2) creates State, the callback runs, and lastVersion becomes 2.
      callbacks
          .filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // This step is skipped when the last callback already reached newVersion. With afterVersion
      // 2 and new 3, lastVersion becomes 3.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
