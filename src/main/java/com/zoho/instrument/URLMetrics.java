/*
 * Accumulates one URL key's figures within a minute: request count, total and longest duration,
 * requests per user name, and call figures per destination. The plain HashMaps are written only
 * inside the synchronized methods.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * One URL's figures within a minute, updated under its own lock.
 */
public class URLMetrics {

	final String url, urlGroupName, reqChain;

	final int requestType;

	long count, totalDuration, maxDuration;

	Map<String, Long> userVsCount = new HashMap<String, Long>();

	Map<Destination, ArrayWrapper> destinationVsSummary = new HashMap<Destination, ArrayWrapper>();

	URLMetrics(String url, String urlGroupName, String reqChain, int requestType) {
		this.url = url;
		this.urlGroupName = urlGroupName;
		this.reqChain = reqChain;
		this.requestType = requestType;
	}

	synchronized void modifyUrlParameters(Request request) {
		// Requests of 40 and 60 ms give count 2, total 100 and max 60.
		count++;
		totalDuration += request.getDuration();
		maxDuration = Math.max(maxDuration, request.getDuration());
	}

	synchronized void modifyUserParameters(Request request) {
		if(request.userName != null) {
			// Each request adds 1 to its user's count, and requests with no user name are skipped.
			userVsCount.merge(request.userName, 1L, Long::sum);
		}
	}

	synchronized void modifyDestParameters(Call call, Destination destination, boolean isNewDest) {
		// Adds 1 call and the call's duration, and counts a request for this destination only when
		// isNewDest is true.
		addToDestination(destination, new ArrayWrapper(1, call.getDuration(), isNewDest ? 1 : 0));
	}

	/**
	 * Merges the summaries gathered before the URL was known; each carries 1 request from
	 * CallSummary's starting value.
	 */
	synchronized void modifyDestParametersBeforeSecurityFilter(Map<Destination, ArrayWrapper> destinationVsSummary) {
		for(Map.Entry<Destination, ArrayWrapper> entry : destinationVsSummary.entrySet()) {
			addToDestination(entry.getKey(), entry.getValue());
		}
	}

	private void addToDestination(Destination destination, ArrayWrapper summary) {
		// Sums element-wise, so {1,3,1} added onto {2,8,2} gives {3,11,3}.
		destinationVsSummary.computeIfAbsent(destination, key -> new ArrayWrapper(0, 0, 0)).add(summary);
	}
}
