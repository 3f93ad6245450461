// Stand-in for the device's GPS, battery and network: a desktop has none, so they are typed on the
// console. Lines: "LAT LON [ACCURACY]" is a fix at the current time, "battery N" sets the battery
// level put on each fix, "offline" and "online" set the network; any other line is skipped.
package org.pelsavan.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class ConsoleDevice : LocationSource, NetworkMonitor, PositionProcessor {
    override val online = MutableStateFlow(true)

    @Volatile
    private var battery: Long? = null

    override val positions = flow {
        while (true) {
            val words = (readlnOrNull() ?: break).trim().split(Regex("\\s+"))
            val numbers = words.map { it.toDoubleOrNull() }
            when {
                words.size == 1 && words[0] in listOf("online", "offline") -> online.value = words[0] == "online"
                words.size == 2 && words[0] == "battery" -> words[1].toLongOrNull()?.let { battery = it }
                words.size in 2..3 && null !in numbers -> emit(
                    Position(numbers[0], numbers[1], numbers.getOrNull(2), System.currentTimeMillis(), null, null, null, null, null)
                )
            }
        }
    }.flowOn(Dispatchers.IO)

    override fun process(position: Position): Position = position.copy(battery = battery)
}
