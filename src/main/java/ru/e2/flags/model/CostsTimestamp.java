/*
 * A mutable holder for a single long timestamp.
 */
package ru.e2.flags.model;

public class CostsTimestamp {
	private long timestamp;

	public long getTimestamp() { return timestamp; }
	public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
