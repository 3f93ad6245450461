/*
 * Keeps one JSON configuration blob in a single row with id 1. Writes and deletes notify listeners
 * on the "Config" table so live selectConfig queries re-run.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class ConfigQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields at most one string, and none after clearConfig or before the first save.
   */
  public fun selectConfig(): Query<String> = Query(229601355, arrayOf("Config"), driver, "Config.sq",
      "selectConfig", "SELECT json FROM Config WHERE id = 1") { cursor ->
    cursor.getString(0)!!
  }

  public fun saveConfig(json: String): QueryResult<Long> {
    // INSERT OR REPLACE overwrites the existing id-1 row, so repeated saves never add rows.
    val result = driver.execute(-645648564, """INSERT OR REPLACE INTO Config(id, json) VALUES (1, ?)""", 1) {
          bindString(0, json)
      }
    // Without this, observers of selectConfig would keep showing the old JSON.
    notifyQueries(-645648564) { emit ->
      emit("Config")
    }
    return result
  }

  public fun clearConfig(): QueryResult<Long> {
    val result = driver.execute(2064624994, "DELETE FROM Config WHERE id = 1", 0)
    notifyQueries(2064624994) { emit ->
      emit("Config")
    }
    return result
  }
}
