/*
 * Carries what is sent for one request: the request, a request map, its issues and the sampled
 * flag, set through the constructor or the setters. MarshallerV1 leaves out each of the first
 * three when it is null.
 */
package com.zoho.instrument;

import java.util.Map;

public class RequestPayLoad {

	Request request;

	Map reqMap;

	Map<Issue, PayLoadValue> issueDetails;

	boolean isSampled;

	/**
	 * Leaves every reference null and isSampled false.
	 */
	RequestPayLoad() {
	}

	RequestPayLoad(Request request, Map reqMap, Map<Issue, PayLoadValue> issueDetails) {
		this.request = request;
		this.reqMap = reqMap;
		this.issueDetails = issueDetails;
	}

	void setRequest(Request request) {
		this.request = request;
	}

	void setReqMap(Map reqMap) {
		this.reqMap = reqMap;
	}

	void setIssueDetails(Map<Issue, PayLoadValue> issueDetails) {
		this.issueDetails = issueDetails;
	}

	void setisSampled(boolean isSampled) {
		this.isSampled = isSampled;
	}
}
