/*
 * Calls the generated queries directly on an in-memory SQLite driver. Every test except the
 * migration one creates the current schema first. The migration test builds version-1 tables by
 * hand and migrates them. Database is built before any table exists, which works because queries
 * run only later.
 */
package org.pelsavan.client.db

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNull

class DatabaseTest {
    private val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
    private val database = Database(driver)

    /**
     * A Peek row with battery 50 and charging 1; only time varies.
     */
    private fun fix(time: Long) = Peek(1.0, 2.0, null, time, null, null, null, 50, 1)

    @Test
    fun configAndStateHoldOneRow() {
        Database.Schema.create(driver)
        with(database.configQueries) {
            assertNull(selectConfig().executeAsOneOrNull())
            saveConfig("a")
            // A second save replaces the row, so the Config table never holds more than one.
            saveConfig("b")
            assertEquals(listOf("b"), selectConfig().executeAsList())
            clearConfig()
            assertNull(selectConfig().executeAsOneOrNull())
        }
        with(database.stateQueries) {
            assertNull(selectState().executeAsOneOrNull())
            saveState("a")
            saveState("b")
            assertEquals(listOf("b"), selectState().executeAsList())
            clearState()
            assertNull(selectState().executeAsOneOrNull())
        }
    }

    @Test
    fun logEntriesKeepInsertionOrderAndTrimKeepsTheNewest() {
        Database.Schema.create(driver)
        with(database.logEntryQueries) {
            // Times are inserted out of order to show that selectAll keeps insertion order, not
            // time order.
            listOf(30L, 10L, 20L).forEach { insert(it, "m$it") }
            assertEquals(listOf("m30", "m10", "m20"), selectAll().executeAsList().map { it.message })
            // Keeps the last two inserted, so m30 goes although its time is the largest.
            trim(2)
            assertEquals(listOf(SelectAll(10, "m10"), SelectAll(20, "m20")), selectAll().executeAsList())
            clear()
            assertEquals(emptyList(), selectAll().executeAsList())
        }
    }

    @Test
    fun positionsAreFirstInFirstOut() {
        Database.Schema.create(driver)
        with(database.positionQueries) {
            // fix(2) goes in before fix(1), so the head follows insertion order, not time.
            listOf(fix(2), fix(1)).forEach { with(it) { enqueue(latitude, longitude, accuracy, time, altitude, speed, bearing, battery, charging) } }
            assertEquals(fix(2), peek().executeAsOne())
            removeFirst()
            assertEquals(fix(1), peek().executeAsOne())
            removeFirst()
            assertNull(peek().executeAsOneOrNull())
            // Removing from an empty queue affects zero rows and does not fail.
            assertEquals(0L, removeFirst().value)
        }
    }

    @Test
    fun versionOneMigratesToThree() {
        // Version-1 tables: there is no State table, and Position has no charging column.
        listOf(
            "CREATE TABLE Config (id INTEGER PRIMARY KEY NOT NULL CHECK (id = 1), json TEXT NOT NULL)",
            "CREATE TABLE LogEntry (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, message TEXT NOT NULL)",
            """CREATE TABLE Position (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, accuracy REAL,
                time INTEGER NOT NULL, altitude REAL, speed REAL, bearing REAL, battery INTEGER)""",
        ).forEach { driver.execute(null, it, 0) }
        // Two rows at times 5 then 3, each with latitude equal to its time and battery 90.
        listOf(5L, 3L).forEach { time ->
            driver.execute(null, "INSERT INTO Position(latitude, time, battery) VALUES (?, ?, ?)", 3) {
                bindDouble(0, time.toDouble())
                bindLong(1, time)
                bindLong(2, 90)
            }
        }
        val steps = mutableListOf<String>()
        Database.Schema.migrate(driver, 1, 3, AfterVersion(1) {
            // Runs after the step from version 1: State can already be queried, but peek still
            // fails until the later step.
            database.stateQueries.selectState().executeAsOneOrNull()
            assertFails { database.positionQueries.peek().executeAsOneOrNull() }
            steps += "after 1"
        })
        // The callback ran exactly once.
        assertEquals(listOf("after 1"), steps)
        database.stateQueries.saveState("s")
        assertEquals("s", database.stateQueries.selectState().executeAsOne())
        with(database.positionQueries) {
            // The old rows come back in insertion order with their values, charging null.
            listOf(5L, 3L).forEach { time ->
                assertEquals(Peek(time.toDouble(), null, null, time, null, null, null, 90, null), peek().executeAsOne())
                removeFirst()
            }
        }
    }
}
