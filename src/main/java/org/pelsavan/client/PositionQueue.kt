/*
 * SQLite-backed FIFO of fixes awaiting upload; TrackerEngine enqueues at the tail and only removes
 * the head after a successful upload.
 */
package org.pelsavan.client

import app.cash.sqldelight.db.SqlDriver
import org.pelsavan.client.db.PositionQueries

/** First-in, first-out store of fixes that wait for upload. */
interface PositionQueue {
    fun enqueue(position: Position)
    fun peek(): Position?
    fun removeFirst()
}

class DatabaseQueue(driver: SqlDriver) : PositionQueue {
    private val queries = PositionQueries(driver)

    override fun enqueue(position: Position) {
        with(position) { queries.enqueue(latitude, longitude, accuracy, time, altitude, speed, bearing, battery, charging) }
    }

    /**
     * Null when empty; the row returned is the earliest inserted, not the earliest by time.
     */
    override fun peek(): Position? = queries.peek().executeAsOneOrNull()

    override fun removeFirst() {
        queries.removeFirst()
    }
}
