package org.pelsavan.client

import app.cash.sqldelight.db.SqlDriver
import kotlinx.serialization.json.Json
import org.pelsavan.client.db.ConfigQueries

/** Keeps the Config as JSON in the single-row Config table. */
class ConfigStore(driver: SqlDriver) {
    private val queries = ConfigQueries(driver)

    fun load(): Config = queries.selectConfig().executeAsOneOrNull()?.let { Json.decodeFromString(it) } ?: Config()

    fun save(config: Config) {
        queries.saveConfig(Json.encodeToString(config))
    }
}
