package com.zoho.instrument;

/**
 * Holds the time series and events collected.
 */
public class TimeSeriesDispatcher {

	private static MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.PACKETLOSS);

	public static MetricHolder getMetricHolder() {
		return holder;
	}
}
