/*
 * Lets an event through only if its name and key were not accepted recently, then queues it on the
 * time-series holder.
 */
package com.zoho.instrument.event;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.zoho.instrument.TimeSeriesDispatcher;

public class EventHandler {

	private static Map<List<String>, Long> eventVsAcceptedTime = new HashMap<List<String>, Long>();

	/**
	 * Refuses an event whose name and key were accepted in the last 30 minutes.
	 */
	public static synchronized boolean add(Event event) {
		// A list key compares name and key by value and allows nulls.
		List<String> eventKey = Arrays.asList(event.name, event.key);
		Long acceptedTime = eventVsAcceptedTime.get(eventKey);
		// After an acceptance at 0, an event at 1799999 is refused and one at 1800000 is accepted.
		// A refused event does not restart the window.
		if(acceptedTime != null && event.time - acceptedTime < 30 * 60 * 1000L) {
			return false;
		}
		eventVsAcceptedTime.put(eventKey, event.time);
		TimeSeriesDispatcher.getMetricHolder().addMetrics(event);
		return true;
	}
}
