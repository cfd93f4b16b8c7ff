/*
 * A mutable holder for a single float version number.
 */
package ru.e2.flags.model;

public class FlagsVersion {
	private float version;

	public float getVersion() { return version; }
	public void setVersion(float version) { this.version = version; }
}
