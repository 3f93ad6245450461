package org.pelsavan.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

// What the platform hands in: the device's fixes, its network state and its own processing.

interface LocationSource {
    val positions: Flow<Position>
}

interface NetworkMonitor {
    val online: StateFlow<Boolean>
}

/** Returns the fix to keep, or null to drop it. */
fun interface PositionProcessor {
    fun process(position: Position): Position?
}
