/*
 * Wires coreModule to an in-memory database, a shared flow of fixes, a settable online flag, a
 * processor that sets battery to 42, and a mock HTTP engine. The engine records each request's
 * query parameters and answers with a settable status. The saved config needs 1000 ms and 100 m
 * between fixes and retries every 20 ms. Components run on real threads, so the tests poll with
 * awaitUntil.
 */
package org.pelsavan.client

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.pelsavan.client.db.Database
import java.util.Collections
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class TrackingTest {
    /**
     * Each instance gets a fresh in-memory database with the schema created.
     */
    private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { Database.Schema.create(it) }
    private val positions = MutableSharedFlow<Position>()
    private val online = MutableStateFlow(true)
    /**
     * Synchronized because the mock engine appends from client coroutines while the test thread
     * reads.
     */
    private val queries: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    /**
     * Volatile so a status set on the test thread is seen by the upload coroutine.
     */
    @Volatile
    private var status = HttpStatusCode.OK

    /**
     * Paired with stopKoin in stop: Koin's global context can be started only once at a time.
     */
    private val koin: Koin = startKoin {
        modules(
            coreModule(),
            module {
                single<SqlDriver> { driver }
                single<LocationSource> { object : LocationSource { override val positions = this@TrackingTest.positions } }
                single<NetworkMonitor> { object : NetworkMonitor { override val online = this@TrackingTest.online } }
                single { PositionProcessor { it.copy(battery = 42) } }
                single { listOf<PositionEncoder>(QueryEncoder) }
                single {
                    HttpClient(MockEngine { request ->
                        queries += request.url.parameters.entries().associate { (name, values) -> name to values.single() }
                        respond("", status)
                    })
                }
            },
        )
    }.koin.also {
        it.get<ConfigStore>().save(Config(deviceId = "dev", interval = 1000, distance = 100.0, buffer = BufferConfig(retryInterval = 20)))
    }

    @AfterTest
    fun stop() {
        // Cancelling the scope ends the collector and upload loops started by this test.
        koin.get<ComponentCoroutineScope>().cancel()
        stopKoin()
    }

    /**
     * For example, fix(2) lies at latitude 2.0 at 2000 ms with accuracy 5.0 and every other field
     * null.
     */
    private fun fix(seconds: Long, latitude: Double = seconds.toDouble()) =
        Position(latitude, 0.0, 5.0, seconds * 1000, null, null, null, null, null)

    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun send(vararg fixes: Position) = runBlocking {
        // A MutableSharedFlow without replay loses emissions that have no subscriber, so emitting
        // waits until a collector exists.
        awaitUntil { positions.subscriptionCount.value > 0 }
        fixes.forEach { positions.emit(it) }
    }

    @Test
    fun engineKeepsFixesWhileOfflineAndSendsThemOldestFirst() {
        online.value = false
        koin.get<TrackerEngine>().start()
        send(fix(1), fix(2))
        val queue = koin.get<PositionQueue>()
        awaitUntil { koin.get<StateStore>().state.value.lastPosition?.time == 2000L }
        // Gives any wrong upload time to show up before checking that none was made.
        Thread.sleep(100)
        assertEquals(emptyList(), queries)
        online.value = true
        awaitUntil { queue.peek() == null }
        assertEquals(2, queries.size)
        // The timestamp is 1 from 1000 / 1000, the null fields are absent, batt comes from the
        // processor and id from the config.
        assertEquals(
            mapOf("id" to "dev", "lat" to "1.0", "lon" to "0.0", "timestamp" to "1", "accuracy" to "5.0", "batt" to "42"),
            queries[0],
        )
        assertEquals("2.0", queries[1]["lat"])
    }

    @Test
    fun engineKeepsTheFixWhenTheServerFails() {
        status = HttpStatusCode.InternalServerError
        koin.get<TrackerEngine>().start()
        send(fix(1))
        // Two requests mean the first failed and a retry followed after 20 ms.
        awaitUntil { queries.size >= 2 }
        assertEquals(fix(1).copy(battery = 42), koin.get<PositionQueue>().peek())
    }

    @Test
    fun filterDropsFixesTooSoonOrTooNear() {
        val filter = koin.get<LocationFilter>()
        assertEquals(fix(10), filter.process(fix(10)))
        koin.get<StateStore>().update(TrackerState(fix(10)))
        // Only 0 ms after the last fix, so dropped although 1 degree away.
        assertNull(filter.process(fix(10, latitude = 11.0)))
        // 10 s later but 0.0005 degrees is about 56 m, under 100 m.
        assertNull(filter.process(fix(20, latitude = 10.0005)))
        // 0.01 degrees is about 1112 m; process does not update the state, so the last fix is
        // still fix(10).
        assertNotNull(filter.process(fix(20, latitude = 10.01)))
    }

    @Test
    fun trackerSendsEachPassingFixAtOnce() {
        koin.get<Tracker>().start()
        // The middle fix comes 0 ms after the first and is dropped; fix(3) comes 2000 ms later and
        // 2 degrees away.
        send(fix(1), fix(1, latitude = 5.0), fix(3))
        awaitUntil { queries.size == 2 }
        assertEquals(listOf("1.0" to "42", "3.0" to "42"), queries.map { it["lat"] to it["batt"] })
        // A new StateStore on the same driver reads the saved row, showing the state was
        // persisted, not only published.
        assertEquals(fix(3).copy(battery = 42), StateStore(driver).state.value.lastPosition)
    }
}
