package com.zoho.instrument;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A bounded queue of what is collected, drained by the caller's sender. What a full queue drops
 * is counted.
 */
public class MetricHolder {

	enum MetricHolderType { REQUEST, PACKETLOSS }

	private MetricHolderType type;

	private BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(1000);

	private AtomicLong droppedCount = new AtomicLong();

	MetricHolder(MetricHolderType type) {
		this.type = type;
	}

	public void addMetrics(Object metrics) {
		if(!queue.offer(metrics)) {
			droppedCount.incrementAndGet();
		}
	}

	public Object getMetrics() {
		return queue.poll();
	}

	void sendMetricQueueFullStats() {
		long count = droppedCount.getAndSet(0);
		if(count != 0) {
			TimeSeries.max(new ParamVO("Agent-Parameters", "Metric Queue Full Count:" + type, "agent", "instance", System.currentTimeMillis(), count), MetricHolderType.PACKETLOSS);
		}
	}
}
