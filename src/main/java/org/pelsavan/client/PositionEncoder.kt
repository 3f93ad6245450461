package org.pelsavan.client

/** Turns a fix into the fields of an upload. */
fun interface PositionEncoder {
    fun encode(position: Position): Map<String, String>
}

/** The query fields of the tracking server; null values are left out, timestamp is in seconds. */
object QueryEncoder : PositionEncoder {
    override fun encode(position: Position): Map<String, String> = with(position) {
        mapOf(
            "lat" to latitude, "lon" to longitude, "timestamp" to time / 1000, "accuracy" to accuracy,
            "altitude" to altitude, "speed" to speed, "bearing" to bearing, "batt" to battery, "charge" to charging,
        ).mapNotNull { (name, value) -> value?.let { name to it.toString() } }.toMap()
    }
}
