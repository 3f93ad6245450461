package org.pelsavan.client

import kotlinx.serialization.Serializable

/** Tracker settings; every field has a default, so `{}` is a valid config. */
@Serializable
data class Config(
    val url: String = "http://localhost:5055",
    val deviceId: String = "",
    /** Least time between two accepted fixes, in ms. */
    val interval: Long = 0,
    /** Least distance between two accepted fixes, in metres. */
    val distance: Double = 0.0,
    val buffer: BufferConfig = BufferConfig(),
)

@Serializable
data class BufferConfig(
    val enabled: Boolean = true,
    /** Wait in ms after an empty queue or a failed upload. */
    val retryInterval: Long = 10000,
)
