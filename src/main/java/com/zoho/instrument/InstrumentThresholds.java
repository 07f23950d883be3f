/*
 * Holds process-wide threshold tables in static fields that every instance shares: default call
 * thresholds per request type, delegated to one IssueThresholds, custom per-parameter thresholds,
 * and per-URL overrides. Configuration code fills these tables through the add methods before any
 * lookups run. getFinalThreshold then picks, for a named parameter, either a URL override that is
 * larger than the default or the custom value for the request type.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class InstrumentThresholds {
	
	private static IssueThresholds defaultIssueThresholds = new IssueThresholds();

	private static CustomThresholds customThresholds = new CustomThresholds();
	
	/**
	 * Each URL gets its own CustomThresholds, created on the first add and stored under request
	 * type -1, the same request type getFinalThreshold uses when reading it back.
	 */
	private static Map<String, CustomThresholds> urlThresholds = new HashMap<String, CustomThresholds>();
	
	private static Logger logger = Logger.getLogger(InstrumentThresholds.class.getName());
	
	

	CallThresholds[] getDefaultThresholdsByRequestType(int requestType) {
		return defaultIssueThresholds.getThresholdsByRequestType(requestType);
	}

	
	/**
	 * The request type must already have an array registered through
	 * addInDefaultCallThresholdsMap, and the CallConf supplies which slot of that array applies.
	 */
	CallThresholds getDefaultCallThresholds(int requestType, CallConf callConf) {
		CallThresholds[] callThresholdsArray = getDefaultThresholdsByRequestType(requestType);
		int idxInCallThresArray = callConf.getIndexInCallThresholdsArray();
		return callThresholdsArray[idxInCallThresArray];
		
	}


	
	Long getFinalThreshold(int reqType, short callType, String url, String paramName, long defaultThreshold) {
		if(paramName == null) {
			return defaultThreshold;
		}
		Long urlThreshold = null;
		if(url != null) {
			CustomThresholds customThresholds = urlThresholds.get(url);
			if(customThresholds != null) {
				urlThreshold = customThresholds.getCustomThreshold(-1, callType, paramName, defaultThreshold);
			}
		}
		// The URL value wins only when it is present and strictly above the default. For example,
		// with a default of 500, a URL value of 800 is returned, while 300 falls through to the
		// static custom table for reqType. The block-local customThresholds above is out of scope
		// here, so the static field is used.
		return (urlThreshold != null && urlThreshold > defaultThreshold ? urlThreshold : customThresholds.getCustomThreshold(reqType, callType, paramName, defaultThreshold));
	}

	
	IssueThresholds getDefaultIssueThresholdsObj() {
		return defaultIssueThresholds;
	}

	void addInDefaultConfigurationMap(int request_type, Set<Configuration.ConfVO> reqSet) {
		defaultIssueThresholds.addInConfigurationMap(request_type, reqSet);
		
	}

	
	
	void addInDefaultCallThresholdsMap(int request_type,
			CallThresholds[] callThresholds) {
		defaultIssueThresholds.addInRequestThresholdsMap(request_type, callThresholds);
		
	}

	
	void addToCustomThresholds(Configuration.ReqCallType reqCallType, Map<String, Long> paramNameVsThreshold) {
		customThresholds.add(reqCallType,paramNameVsThreshold);
	}
	
	void addCustomThresholdForCustomReqType(Configuration.ReqCallType reqCallType, String paramName, Long threshold) {
		customThresholds.addCustomThresholdForCustomReqType(reqCallType,paramName,threshold);
	}
	
	void addToURLThresholds(String url, short callType, Map<String,Long> paramNameVsThreshold) {
		CustomThresholds urlThreshold = urlThresholds.get(url);
		if(urlThreshold == null) {
			urlThreshold = new CustomThresholds();
			urlThresholds.put(url,urlThreshold);
		}
		urlThreshold.add(new Configuration.ReqCallType(-1,callType),paramNameVsThreshold);
	}
	
}
