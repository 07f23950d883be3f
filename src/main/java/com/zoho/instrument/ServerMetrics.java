/*
 * Collects one minute's URL metrics and acts as a Delayed element. Its delay is the time left
 * until 60000 ms after timeWindow, so in a DelayQueue it becomes available once its minute has
 * closed.
 */
package com.zoho.instrument;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * One minute's metrics. It expires when its minute ends.
 */
public class ServerMetrics implements Delayed {

	private Long timeWindow;

	/**
	 * The key is the list of URL, group, chain and type. Lists compare by content, so equal values
	 * share one URLMetrics, and null elements are allowed.
	 */
	Map<List<Object>, URLMetrics> urlMap = new ConcurrentHashMap<List<Object>, URLMetrics>();

	/**
	 * Must be set before getDelay or compareTo, which unbox timeWindow.
	 */
	void setDelayTime(Long timeWindow) {
		this.timeWindow = timeWindow;
	}

	Long getTimeWindow() {
		return timeWindow;
	}

	URLMetrics addInUrlMap(String url, String urlGroupName, String reqChain, int requestType) {
		return urlMap.computeIfAbsent(Arrays.asList(url, urlGroupName, reqChain, requestType), key -> new URLMetrics(url, urlGroupName, reqChain, requestType));
	}

	public long getDelay(TimeUnit unit) {
		// With a window of 120000 and a current time of 150000, 30000 ms remain. The result turns
		// negative once the minute has passed.
		return unit.convert(timeWindow + 60000 - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	public int compareTo(Delayed other) {
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
	}
}
