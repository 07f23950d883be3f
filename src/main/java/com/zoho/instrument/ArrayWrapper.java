package com.zoho.instrument;

/**
 * A destination's figures: calls, total call time, requests.
 */
public class ArrayWrapper {

	final long[] array;

	ArrayWrapper(long calls, long callTime, long requests) {
		array = new long[] {calls, callTime, requests};
	}

	void add(ArrayWrapper other) {
		for(int i = 0; i < array.length; i++) {
			array[i] += other.array[i];
		}
	}
}
