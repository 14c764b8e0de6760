package com.rsa.cryptoj.cms;

/**
 * A mutable integer counter, starting at 1.
 */
public final class Counter {
	/**
	 * The value.
	 */
	private int value = 1;

	/**
	 * Sets the value of the counter.
	 * @param value The value
	 */
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Gets the value of the counter.
	 * @return The counter value.
	 */
	public int getValue() {
		return this.value;
	}
}
