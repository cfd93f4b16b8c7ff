/*
 * A mutable holder for a single float rate.
 */
package ru.e2.flags.model;

public class USDRate {
	private float rate;

	public float getRate() { return rate; }
	public void setRate(float rate) { this.rate = rate; }
}
