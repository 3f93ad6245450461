/*
 * Entry point of the generated SQLDelight database: Schema creates or migrates the tables, and
 * invoke builds a DatabaseImpl on the driver.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import org.pelsavan.client.db.core.DatabaseImpl

public interface Database : Transacter {
  public val configQueries: ConfigQueries

  public val logEntryQueries: LogEntryQueries

  public val positionQueries: PositionQueries

  public val stateQueries: StateQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = DatabaseImpl.Schema

    public operator fun invoke(driver: SqlDriver): Database = DatabaseImpl(driver)
  }
}
