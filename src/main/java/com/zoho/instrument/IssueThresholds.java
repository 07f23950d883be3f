/*
 * Keeps two independent maps keyed by request type: one holds the configuration entries for each
 * type and the other holds the CallThresholds array for each type. Each add replaces whatever was
 * stored for that type, and a lookup of an unregistered type returns null.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class IssueThresholds {

	private Map<Integer, Set<Configuration.ConfVO>> requestTypeVsRequestThresholds =
			new HashMap<Integer, Set<Configuration.ConfVO>>();
	Map<Integer, CallThresholds[]> requestTypeVsCallThresholds = new HashMap<Integer, CallThresholds[]>();

	private static Logger logger = Logger.getLogger(IssueThresholds.class.getName());

	public CallThresholds[] getThresholdsByRequestType(int requestType) {
		return requestTypeVsCallThresholds.get(requestType);
	}


	void addInRequestThresholdsMap(int request_type,
			CallThresholds[] callThresholds) {
		requestTypeVsCallThresholds.put(request_type, callThresholds);
	}

	void addInConfigurationMap(int request_type, Set<Configuration.ConfVO> reqSet) {
		requestTypeVsRequestThresholds.put(request_type, reqSet);
	}

	/**
	 * Returns the map's live key set, so request types added later show up in it.
	 */
	Set<Integer> fetchRequestTypesConfigured() {
		return requestTypeVsRequestThresholds.keySet();
	}

	Set<Configuration.ConfVO> getConfigurationForRequest(int request_type) {
		return requestTypeVsRequestThresholds.get(request_type);
	}

}
