/*
 * One log row: id gives insert order, time is a Long stamp.
 */
package org.pelsavan.client.db

public data class LogEntry(
  public val id: Long,
  public val time: Long,
  public val message: String,
)
