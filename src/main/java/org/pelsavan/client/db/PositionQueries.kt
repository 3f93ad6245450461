/*
 * Keeps Position rows as a first-in, first-out queue: enqueue appends a row, peek reads the row
 * with the lowest id, and removeFirst deletes that same row, so a reader peeks, handles the row,
 * then removes it. Each write notifies listeners registered on the Position table, such as peek's
 * query.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class PositionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 8 follow the SELECT list; time is the only non-null column, hence the !!
   * on it. An empty table yields no row, so the mapper is never called.
   */
  public fun <T : Any> peek(mapper: (
    latitude: Double?,
    longitude: Double?,
    accuracy: Double?,
    time: Long,
    altitude: Double?,
    speed: Double?,
    bearing: Double?,
    battery: Long?,
    charging: Long?,
  ) -> T): Query<T> = Query(1350834927, arrayOf("Position"), driver, "Position.sq", "peek",
      """
      |SELECT latitude, longitude, accuracy, time, altitude, speed, bearing, battery, charging
      |FROM Position
      |ORDER BY id ASC
      |LIMIT 1
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getDouble(0),
      cursor.getDouble(1),
      cursor.getDouble(2),
      cursor.getLong(3)!!,
      cursor.getDouble(4),
      cursor.getDouble(5),
      cursor.getDouble(6),
      cursor.getLong(7),
      cursor.getLong(8)
    )
  }

  public fun peek(): Query<Peek> = peek { latitude, longitude, accuracy, time, altitude, speed,
      bearing, battery, charging ->
    Peek(
      latitude,
      longitude,
      accuracy,
      time,
      altitude,
      speed,
      bearing,
      battery,
      charging
    )
  }

  public fun enqueue(
    latitude: Double?,
    longitude: Double?,
    accuracy: Double?,
    time: Long,
    altitude: Double?,
    speed: Double?,
    bearing: Double?,
    battery: Long?,
    charging: Long?,
  ): QueryResult<Long> {
    // Bind indexes 0 to 8 match the placeholders in column order, and the count 9 must equal their
    // number.
    val result = driver.execute(-2023715852, """
        |INSERT INTO Position(latitude, longitude, accuracy, time, altitude, speed, bearing, battery, charging)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindDouble(0, latitude)
          bindDouble(1, longitude)
          bindDouble(2, accuracy)
          bindLong(3, time)
          bindDouble(4, altitude)
          bindDouble(5, speed)
          bindDouble(6, bearing)
          bindLong(7, battery)
          bindLong(8, charging)
        }
    // Notifies after the insert so a watched peek query re-runs and can see the new row.
    notifyQueries(-2023715852) { emit -> emit("Position") }
    return result
  }

  public fun removeFirst(): QueryResult<Long> {
    // MIN(id) picks the same row peek returns; on an empty table MIN is NULL, id = NULL matches
    // nothing, and no row is deleted.
    val result = driver.execute(716817528, """
        |DELETE FROM Position
        |WHERE id = (SELECT MIN(id) FROM Position)
        """.trimMargin(), 0)
    notifyQueries(716817528) { emit -> emit("Position") }
    return result
  }
}
