/*
 * Starts Koin with coreModule plus the console bindings: a SQLite file database, a CIO HTTP
 * client, one ConsoleDevice and the query encoder. An optional JSON argument is saved to
 * ConfigStore before Config or either mode is resolved. Exactly one mode is then started,
 * depending on buffer.enabled, and main blocks printing each tracker state.
 */
package org.pelsavan.client

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.koin.core.context.startKoin
import org.koin.dsl.binds
import org.koin.dsl.module
import org.pelsavan.client.db.Database

/** Runs the tracker on the console device; the optional argument is a Config as JSON. */
fun main(args: Array<String>) {
    val koin = startKoin {
        modules(
            coreModule(),
            module {
                single<SqlDriver> { JdbcSqliteDriver("jdbc:sqlite:pelsavan.db", schema = Database.Schema) }
                single { HttpClient(CIO) }
                // binds lets the same single ConsoleDevice be resolved as LocationSource,
                // NetworkMonitor and PositionProcessor, so fixes, network state and battery come
                // from one object.
                single { ConsoleDevice() } binds arrayOf(LocationSource::class, NetworkMonitor::class, PositionProcessor::class)
                single { listOf<PositionEncoder>(QueryEncoder) }
            },
        )
    }.koin
    args.firstOrNull()?.let { koin.get<ConfigStore>().save(Json.decodeFromString(it)) }
    if (koin.get<Config>().buffer.enabled) koin.get<TrackerEngine>().start() else koin.get<Tracker>().start()
    // Collecting a StateFlow never completes, so this keeps main alive while the components run on
    // the Default dispatcher.
    runBlocking { koin.get<StateFlow<TrackerState>>().collect { println(it) } }
}
