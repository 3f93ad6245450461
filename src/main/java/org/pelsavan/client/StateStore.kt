/*
 * Persists the last accepted fix so it survives restarts, and publishes it for LocationFilter and
 * for observers.
 */
package org.pelsavan.client

import app.cash.sqldelight.db.SqlDriver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.pelsavan.client.db.StateQueries

@Serializable
data class TrackerState(val lastPosition: Position? = null)

/** Keeps the TrackerState as JSON in the single-row State table and publishes it as a flow. */
class StateStore(driver: SqlDriver) {
    private val queries = StateQueries(driver)
    /**
     * Read once at construction; a missing row gives an empty state, so the first fix passes the
     * filter.
     */
    private val mutableState = MutableStateFlow(
        queries.selectState().executeAsOneOrNull()?.let { Json.decodeFromString<TrackerState>(it) } ?: TrackerState()
    )
    val state: StateFlow<TrackerState> = mutableState.asStateFlow()

    fun update(state: TrackerState) {
        // Saved before publishing, so a failing write leaves the flow unchanged.
        queries.saveState(Json.encodeToString(state))
        mutableState.value = state
    }
}
