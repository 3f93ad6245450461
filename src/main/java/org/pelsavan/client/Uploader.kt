package org.pelsavan.client

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException

interface Uploader {
    /** Returns whether the server took the fields. */
    suspend fun upload(fields: Map<String, String>): Boolean
}

/** Sends the fields as a GET query to the configured url, with the device id. */
class HttpUploader(private val config: ConfigStore, private val client: HttpClient) : Uploader {
    override suspend fun upload(fields: Map<String, String>): Boolean {
        val current = config.load()
        return try {
            client.get(current.url) {
                parameter("id", current.deviceId)
                fields.forEach { (name, value) -> parameter(name, value) }
            }.status.isSuccess()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }
}
