/*
 * Identifies an instrumented call point by its call id and an index into a request type's call
 * thresholds array; both are fixed at construction.
 */
package com.zoho.instrument;

/**
 * One instrumented call point.
 */
public class CallConf {

	private int callId;

	private int indexInCallThresholdsArray;

	public CallConf(int callId, int indexInCallThresholdsArray) {
		this.callId = callId;
		this.indexInCallThresholdsArray = indexInCallThresholdsArray;
	}

	int getCallId() {
		return callId;
	}

	int getIndexInCallThresholdsArray() {
		return indexInCallThresholdsArray;
	}
}
