/*
 * Runs two coroutines on the shared scope. A producer passes each fix through the processors,
 * records it as the last position and enqueues it. A consumer uploads the queue head whenever the
 * network is online. The queue joins the two, so fixes outlive offline periods and failed uploads.
 */
package org.pelsavan.client

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Buffered mode: fixes that pass the processors wait in the queue, and are uploaded oldest first
 * while the network is up.
 */
class TrackerEngine(
    private val stateStore: StateStore,
    private val queue: PositionQueue,
    private val networkMonitor: NetworkMonitor,
    private val locationSource: LocationSource,
    private val encoders: List<PositionEncoder>,
    private val positionProcessors: List<PositionProcessor>,
    private val uploader: Uploader,
    private val bufferConfig: BufferConfig,
    private val scope: ComponentCoroutineScope,
) {
    fun start() {
        scope.launch {
            // Once a processor returns null, the let skips the rest and the fix is dropped.
            locationSource.positions.collect { fix ->
                val position = positionProcessors.fold<PositionProcessor, Position?>(fix) { kept, processor ->
                    kept?.let(processor::process)
                } ?: return@collect
                stateStore.update(TrackerState(position))
                queue.enqueue(position)
            }
        }
        scope.launch {
            while (true) {
                // Suspends until online; it is not rechecked during the upload.
                networkMonitor.online.first { it }
                val position = queue.peek()
                // Encoder maps merge left to right, later keys winning; an empty queue and a
                // failed upload both wait retryInterval.
                if (position != null && uploader.upload(encoders.fold(emptyMap()) { fields, encoder -> fields + encoder.encode(position) })) {
                    // Removal only after success keeps the same fix at the head for the next try,
                    // preserving order.
                    queue.removeFirst()
                } else {
                    delay(bufferConfig.retryInterval)
                }
            }
        }
    }
}
