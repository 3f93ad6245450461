package org.pelsavan.client

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Direct mode: each fix that passes is uploaded at once; a failed upload loses it. */
class Tracker(
    config: ConfigStore,
    private val stateStore: StateStore,
    private val locationSource: LocationSource,
    private val positionProcessor: PositionProcessor,
    private val uploader: Uploader,
    private val scope: ComponentCoroutineScope,
) {
    private val filter = LocationFilter(config, stateStore)

    fun start(): Job = scope.launch {
        locationSource.positions.collect { fix ->
            val position = filter.process(fix)?.let(positionProcessor::process) ?: return@collect
            stateStore.update(TrackerState(position))
            uploader.upload(QueryEncoder.encode(position))
        }
    }
}
