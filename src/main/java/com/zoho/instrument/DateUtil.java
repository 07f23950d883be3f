/*
 * Rounds a millisecond time down to the start of its minute; 125000 gives 120000.
 */
package com.zoho.instrument;

public class DateUtil {

	static Long getRoundOffMinute(long time) {
		return time - time % 60000;
	}
}
