/*
 * Checks two ways values reach the TimeSeriesDispatcher queue: dropped-metric counts sent as a
 * per-minute maximum, and events that are refused while a matching one is recent.
 */
package com.zoho.instrument;

import static org.junit.Assert.*;

import org.junit.Test;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;

public class TimeSeriesTest {

	@Test
	public void droppedCountIsSentWithItsMinutesMaximum() {
		MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);
		for(int i = 0; i < 1003; i++) {
			holder.addMetrics(i);
		}
		// Each send reports the drops counted so far into the current minute. Nothing is
		// dispatched until a value for a later minute arrives.
		holder.sendMetricQueueFullStats();
		holder.addMetrics(0);
		holder.sendMetricQueueFullStats();
		holder.sendMetricQueueFullStats();
		assertNull(TimeSeriesDispatcher.getMetricHolder().getMetrics());
		// A value one minute ahead closes the earlier minute, whose maximum, 3, is then dispatched
		// once.
		TimeSeries.max(new ParamVO("Agent-Parameters", "Metric Queue Full Count:REQUEST", "agent", "instance", System.currentTimeMillis() + 60000, 0), MetricHolder.MetricHolderType.PACKETLOSS);
		assertEquals(3, ((ParamVO)TimeSeriesDispatcher.getMetricHolder().getMetrics()).value, 0);
		assertNull(TimeSeriesDispatcher.getMetricHolder().getMetrics());
	}

	@Test
	public void sameEventIsRefusedWhileRecent() {
		assertTrue(EventHandler.add(Event.getEvent("DOWN", "down", "db", "JVM_EVENT")));
		// Same name and key is refused; a different key is accepted, and both accepted events come
		// out in order.
		assertFalse(EventHandler.add(Event.getEvent("DOWN", "down again", "db", "JVM_EVENT")));
		assertTrue(EventHandler.add(Event.getEvent("DOWN", "down", "cache", "JVM_EVENT")));
		assertEquals("db", ((Event)TimeSeriesDispatcher.getMetricHolder().getMetrics()).getKey());
		assertEquals("cache", ((Event)TimeSeriesDispatcher.getMetricHolder().getMetrics()).getKey());
		assertNull(TimeSeriesDispatcher.getMetricHolder().getMetrics());
	}
}
