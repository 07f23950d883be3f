/*
 * Holds the factor for each parameter name that a configured threshold is multiplied by; for
 * example, 3 for duration becomes 3000. An unknown name gives null.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationScanner {

	/**
	 * Turns a configured threshold into the unit the agent measures in.
	 */
	private static Map<String, Long> paramVsMultiplier = new HashMap<String, Long>();

	static {
		paramVsMultiplier.put("duration", 1000L);
		paramVsMultiplier.put("memoryAllocated", 1048576L);
		paramVsMultiplier.put("bytesIn", 1024L);
		paramVsMultiplier.put("bytesOut", 1024L);
		paramVsMultiplier.put("noOfRemoteCalls", 1L);
	}

	static Long getMultiplierForParam(String paramName) {
		return paramVsMultiplier.get(paramName);
	}
}
