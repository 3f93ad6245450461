/*
 * One State table row: its numeric key and the stored JSON text.
 */
package org.pelsavan.client.db

public data class State(
  public val id: Long,
  public val json: String,
)
