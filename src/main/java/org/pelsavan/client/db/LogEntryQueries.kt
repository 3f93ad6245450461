/*
 * Appends, lists, clears and trims rows of the LogEntry table. Every write emits "LogEntry" so
 * live selectAll queries re-run.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class LogEntryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come oldest-inserted first, by id; the mapper turns each time and message into the
   * caller's type.
   */
  public fun <T : Any> selectAll(mapper: (time: Long, message: String) -> T): Query<T> = Query(-1764355156,
      arrayOf("LogEntry"), driver, "LogEntry.sq", "selectAll", """
  |SELECT time, message
  |FROM LogEntry
  |ORDER BY id ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Same query with each row built by the SelectAll constructor from time and message.
   */
  public fun selectAll(): Query<SelectAll> = selectAll(::SelectAll)

  public fun insert(time: Long, message: String): QueryResult<Long> {
    val result = driver.execute(1574609778, """INSERT INTO LogEntry(time, message) VALUES (?, ?)""", 2) {
          bindLong(0, time)
          bindString(1, message)
      }
    notifyQueries(1574609778) { emit ->
      emit("LogEntry")
    }
    return result
  }

  public fun clear(): QueryResult<Long> {
    val result = driver.execute(2123389556, "DELETE FROM LogEntry", 0)
    notifyQueries(2123389556) { emit ->
      emit("LogEntry")
    }
    return result
  }

  /**
   * Deletes by id threshold: with ids 1..10 and keep 3, MAX(id)-3 is 7, so ids 1..7 go and 8..10
   * stay. keep 0 deletes every row. On an empty table, or with keep null, the subquery is NULL and
   * nothing matches.
   */
  public fun trim(keep: Long?): QueryResult<Long> {
    val result = driver.execute(484650779, """
    |DELETE FROM LogEntry
    |WHERE id <= (SELECT MAX(id) - ? FROM LogEntry)
    """.trimMargin(), 1) {
          bindLong(0, keep)
      }
    notifyQueries(484650779) { emit ->
      emit("LogEntry")
    }
    return result
  }
}
