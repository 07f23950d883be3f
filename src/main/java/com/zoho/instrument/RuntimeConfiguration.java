package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class RuntimeConfiguration {
	/**
	 * A newly added request type takes the web request type's default call thresholds.
	 */
	public static void addConfiguration(int requestType, Map<Integer, Long> map) throws Exception {
		Configuration.addInConfigurationMap(requestType, map);
		CallThresholds[] defaultCallThresholds = Configuration.getDefaultThresholdsByRequestType(Request.requestType.WEB_REQUEST.ordinal());
		Configuration.addInDefaultCallThresholds(requestType, defaultCallThresholds);
	}
	
	/**
	 * The map is keyed by the marshaller field ids for call duration, remote-call count, memory, bytes in and bytes out.
	 */
	public static Map<Integer, Long> getConfigMapForRequest(long duration, long noOfRemoteCalls, long memoryAllocated,
			long bytesIn, long bytesOut) throws Exception {
		Map<Integer, Long> requestMap = new HashMap<>();
		requestMap.put(Call.CallMarshallerUtil.CALL_DURATION, duration);
		requestMap.put(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS, noOfRemoteCalls);
		requestMap.put(Request.RequestMarshallerUtil.MEMORY_ALLOCATED, memoryAllocated);
		requestMap.put(Request.RequestMarshallerUtil.BYTES_IN, bytesIn);
		requestMap.put(Request.RequestMarshallerUtil.BYTES_OUT, bytesOut);
		return requestMap;
	}
	
	public static void addCustomCallThresholds(int requestType, short callType, String paramName, double threshold) {
		//Scales the threshold by the multiplier configured for the parameter
		Long multiplier = ConfigurationScanner.getMultiplierForParam(paramName);
		// The cast truncates after scaling, e.g. 1.5 with multiplier 1000 gives 1500. A null
		// multiplier throws when unboxed.
		Configuration.addCustomThresholdForCustomReqType(requestType, callType, paramName, (long)(threshold * multiplier));
	}

}
