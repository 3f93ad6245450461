/*
 * Stored position row: an id plus nullable location, motion and battery readings; time is always
 * present.
 */
package org.pelsavan.client.db

public data class Position(
  public val id: Long,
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
