/*
 * Builds a Koin module of singletons, each created once on first lookup. The loaded configuration,
 * the StateStore and the coroutine scope are shared, so TrackerEngine and Tracker work from the
 * same instances.
 */
package org.pelsavan.client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.module.Module
import org.koin.dsl.module

fun coreModule(): Module = module {
    single { ConfigStore(driver = get()) }
    single { StateStore(driver = get()) }
    // Registers the result of load(), so loading runs once and later lookups reuse that snapshot.
    single { get<ConfigStore>().load() }

    single<PositionQueue> { DatabaseQueue(driver = get()) }

    single<Flow<Position>> { get<LocationSource>().positions }
    single<StateFlow<TrackerState>> { get<StateStore>().state }

    single { ComponentCoroutineScope() }
    single<Uploader> {
        HttpUploader(
            config = get(),
            client = get(),
        )
    }
    // LocationFilter is built as its own singleton so that TrackerEngine can place it first in
    // positionProcessors.
    single { LocationFilter(config = get(), stateStore = get()) }
    single {
        TrackerEngine(
            stateStore = get(),
            queue = get(),
            networkMonitor = get(),
            locationSource = get(),
            encoders = get(),
            positionProcessors = listOf(get<LocationFilter>(), get<PositionProcessor>()),
            uploader = get(),
            bufferConfig = get<Config>().buffer,
            scope = get(),
        )
    }
    single {
        Tracker(
            config = get(),
            stateStore = get(),
            locationSource = get(),
            positionProcessor = get(),
            uploader = get(),
            scope = get(),
        )
    }
}
