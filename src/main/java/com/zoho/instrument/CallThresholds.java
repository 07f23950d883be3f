package com.zoho.instrument;

import java.util.Map;

/**
 * The default thresholds of one kind of call, by parameter name.
 */
public class CallThresholds {

	private Map<String, Long> paramNameVsThreshold;

	public CallThresholds(Map<String, Long> paramNameVsThreshold) {
		this.paramNameVsThreshold = paramNameVsThreshold;
	}

	Long getThreshold(String paramName) {
		return paramNameVsThreshold.get(paramName);
	}
}
