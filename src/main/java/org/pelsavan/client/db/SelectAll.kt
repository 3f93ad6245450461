/*
 * Row shape of a two-column query: a time and its message.
 */
package org.pelsavan.client.db

public data class SelectAll(
  public val time: Long,
  public val message: String,
)
