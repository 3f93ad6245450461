/*
 * Row of the Config table; the queries shown only read, write and delete id 1.
 */
package org.pelsavan.client.db

public data class Config(
  public val id: Long,
  public val json: String,
)
