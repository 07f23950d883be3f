/*
 * Pairs a long value with a boolean flag, both fixed at construction.
 */
package com.zoho.instrument;

public class PayLoadValue {

	final long value;

	final boolean flag;

	PayLoadValue(long value, boolean flag) {
		this.value = value;
		this.flag = flag;
	}
}
