package com.zoho.instrument;

/**
 * A remote call. Its start time is the offset from its request's start.
 */
public class Call {

	static class CallMarshallerUtil {
		static final int CALL_DURATION = 20;
	}

	private long startTime;

	private long duration;

	public Call(long startTime, long duration) {
		this.startTime = startTime;
		this.duration = duration;
	}

	long getStartTime() {
		return startTime;
	}

	long getDuration() {
		return duration;
	}
}
