package org.pelsavan.client

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Drops a fix that comes less than Config.interval ms after the last one, or lies less than
 * Config.distance metres from it. The first fix always passes.
 */
class LocationFilter(private val config: ConfigStore, private val stateStore: StateStore) : PositionProcessor {
    override fun process(position: Position): Position? {
        val last = stateStore.state.value.lastPosition ?: return position
        val current = config.load()
        return position.takeIf { it.time - last.time >= current.interval && metres(last, it) >= current.distance }
    }

    /** Great-circle distance; a fix without coordinates counts as far away. */
    private fun metres(a: Position, b: Position): Double {
        val (lat1, lon1, lat2, lon2) = listOf(a.latitude, a.longitude, b.latitude, b.longitude)
            .map { Math.toRadians(it ?: return Double.MAX_VALUE) }
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).pow(2)
        return 2 * EARTH_RADIUS * asin(sqrt(h))
    }

    private companion object {
        const val EARTH_RADIUS = 6_371_000.0
    }
}
