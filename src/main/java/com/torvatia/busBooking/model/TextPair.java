/*
 * Mutable pair of strings; the no-argument constructor leaves both null.
 */
package com.torvatia.busBooking.model;

public final class TextPair {
	public String first,
			second;

	public TextPair() {
	}

	public TextPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
