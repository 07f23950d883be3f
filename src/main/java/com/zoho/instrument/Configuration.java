/*
 * Static front for one shared InstrumentThresholds instance. It turns a map of configuration ids
 * to values into ConfVO entries, stores default call thresholds per request type, and stores
 * custom thresholds per request type and call type. Values for the Constants come from system
 * properties instead.
 */
package com.zoho.instrument;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Configuration {

	enum Constants { TOMCAT_THREADS_USED_THRES, CPU_HOGGING_THRESHOLD_WEB, CPU_HOGGING_THRESHOLD_SCHEDULES, ENABLE_DEVVIEW }

	private static InstrumentThresholds instrumentThresholds = new InstrumentThresholds();

	/**
	 * Read from the system property of the constant's name each time, 0 when unset.
	 */
	static Long getFromConstantMap(Constants constant) {
		// Long.getLong returns 0 both when the property is missing and when it is not a number.
		return Long.getLong(constant.name(), 0L);
	}

	static class ConfVO {
		final int id;
		final long value;

		ConfVO(int id, long value) {
			this.id = id;
			this.value = value;
		}
	}

	/**
	 * Keys the custom thresholds. Equality on both fields lets a freshly built pair find an
	 * existing entry.
	 */
	static class ReqCallType {
		final int requestType;
		final short callType;

		ReqCallType(int requestType, short callType) {
			this.requestType = requestType;
			this.callType = callType;
		}

		public boolean equals(Object obj) {
			return obj instanceof ReqCallType && ((ReqCallType)obj).requestType == requestType && ((ReqCallType)obj).callType == callType;
		}

		public int hashCode() {
			// For example, request type 2 and call type 1 hash to 63.
			return requestType * 31 + callType;
		}
	}

	static void addInConfigurationMap(int requestType, Map<Integer, Long> map) {
		// Each map entry becomes one ConfVO. The map's keys are distinct, so no entry is lost even
		// though ConfVO has no equals.
		Set<ConfVO> reqSet = new HashSet<ConfVO>();
		for(Map.Entry<Integer, Long> entry : map.entrySet()) {
			reqSet.add(new ConfVO(entry.getKey(), entry.getValue()));
		}
		instrumentThresholds.addInDefaultConfigurationMap(requestType, reqSet);
	}

	static CallThresholds[] getDefaultThresholdsByRequestType(int requestType) {
		return instrumentThresholds.getDefaultThresholdsByRequestType(requestType);
	}

	public static void addInDefaultCallThresholds(int requestType, CallThresholds[] callThresholds) {
		instrumentThresholds.addInDefaultCallThresholdsMap(requestType, callThresholds);
	}

	static void addCustomThresholdForCustomReqType(int requestType, short callType, String paramName, long threshold) {
		instrumentThresholds.addCustomThresholdForCustomReqType(new ReqCallType(requestType, callType), paramName, threshold);
	}
}
