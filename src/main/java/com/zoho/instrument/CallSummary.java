package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls a request made before its URL was known, by destination.
 */
public class CallSummary {

	private Map<Destination, ArrayWrapper> destinationVsSummary = new HashMap<Destination, ArrayWrapper>();

	Map<Destination, ArrayWrapper> getDestinationVsSummary() {
		return destinationVsSummary;
	}

	public void addCall(Call call, Destination destination) {
		destinationVsSummary.computeIfAbsent(destination, key -> new ArrayWrapper(0, 0, 1)).add(new ArrayWrapper(1, call.getDuration(), 0));
	}
}
