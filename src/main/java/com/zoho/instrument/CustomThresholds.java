/*
 * Stores threshold overrides per pair of request type and call type, each as a map from parameter
 * name to value, and answers lookups with a caller-given default.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomThresholds {

	private Map<Configuration.ReqCallType, Map<String, Long>> reqCallTypeVsThresholds = new ConcurrentHashMap<Configuration.ReqCallType, Map<String, Long>>();

	private Map<String, Long> getThresholds(Configuration.ReqCallType reqCallType) {
		// ConcurrentHashMap.computeIfAbsent creates the inner map atomically, once per pair, even
		// under concurrent writers.
		return reqCallTypeVsThresholds.computeIfAbsent(reqCallType, key -> new ConcurrentHashMap<String, Long>());
	}

	void add(Configuration.ReqCallType reqCallType, Map<String, Long> paramNameVsThreshold) {
		getThresholds(reqCallType).putAll(paramNameVsThreshold);
	}

	void addCustomThresholdForCustomReqType(Configuration.ReqCallType reqCallType, String paramName, Long threshold) {
		getThresholds(reqCallType).put(paramName, threshold);
	}

	Long getCustomThreshold(int reqType, short callType, String paramName, long defaultThreshold) {
		// Unlike getThresholds, a lookup creates no inner map for an unknown pair.
		Map<String, Long> thresholds = reqCallTypeVsThresholds.get(new Configuration.ReqCallType(reqType, callType));
		Long threshold = thresholds == null ? null : thresholds.get(paramName);
		// With no entry for (5, 1, "bytesIn") the default is returned, boxed.
		return threshold == null ? defaultThreshold : threshold;
	}
}
