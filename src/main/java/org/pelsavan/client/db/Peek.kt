/*
 * Position fields without id, marked @Serializable so kotlinx.serialization can encode and decode
 * it; only time is required.
 */
package org.pelsavan.client.db

import kotlinx.serialization.Serializable

@Serializable
public data class Peek(
  public val latitude: Double?,
  public val longitude: Double?,
  public val accuracy: Double?,
  public val time: Long,
  public val altitude: Double?,
  public val speed: Double?,
  public val bearing: Double?,
  public val battery: Long?,
  public val charging: Long?,
)
