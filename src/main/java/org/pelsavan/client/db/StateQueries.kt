/*
 * Stores one JSON document in the State table under the fixed key 1: saveState writes or
 * overwrites it, selectState reads it, and clearState deletes it, with each write notifying State
 * listeners.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class StateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields no row before the first save or after clearState.
   */
  public fun selectState(): Query<String> = Query(-965130221, arrayOf("State"), driver, "State.sq",
      "selectState", "SELECT json FROM State WHERE id = 1", mapper = { cursor ->
    cursor.getString(0)!!
  })

  public fun saveState(json: String): QueryResult<Long> {
    // INSERT OR REPLACE overwrites any existing row with id 1, so this call never adds a second
    // row.
    val result = driver.execute(301437874, """INSERT OR REPLACE INTO State(id, json) VALUES (1, ?)""",
        1) {
          bindString(0, json)
        }
    notifyQueries(301437874) { emit -> emit("State") }
    return result
  }

  public fun clearState(): QueryResult<Long> {
    val result = driver.execute(-1058717850, """DELETE FROM State WHERE id = 1""", 0)
    notifyQueries(-1058717850) { emit -> emit("State") }
    return result
  }
}
