/*
 * Reports a long-running scheduled job as a LONG_RUNNING_JOB event, at most once per request until
 * removeRequest forgets it. The event key is the job's custom string, so EventHandler may still
 * refuse it within 30 minutes of an earlier one.
 */
package com.zoho.instrument;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;

/**
 * The scheduler's jobs: a long-running job is reported once per running request.
 */
public class TEHandler {

	private static Set<Request> reportedRequests = ConcurrentHashMap.newKeySet();

	static void sendLongRunningJobs(Request req, long aliveTime) {
		// Request has no equals, so membership is by identity, and add returns false for a request
		// already reported.
		if(reportedRequests.add(req)) {
			Event event = Event.getEvent("LONG_RUNNING_JOB", "Job:" + req.getCustomString() + " [Running Time:" + aliveTime + "ms]", req.getCustomString(), "JOB_EVENT");
			event.setEventVal(aliveTime);
			EventHandler.add(event);
		}
	}

	static void removeRequest(Request req) {
		reportedRequests.remove(req);
	}
}
