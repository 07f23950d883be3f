/*
 * Stores per request a ThreadInfo taken with locked monitors and synchronizers. MarshallerV1 adds
 * its text to that request's payload, and removeRequest drops it.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the thread info, with its locks, of requests found hung.
 */
public class ThreadDataHandler {

	static Map<Request, ThreadInfo> requestVsThreadInfo = new ConcurrentHashMap<Request, ThreadInfo>();

	static void addThreadInfo(Request req) {
		// The element is null when the thread is no longer alive, and nothing is stored in that
		// case.
		ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {req.getThreadID()}, true, true)[0];
		if(threadInfo != null) {
			requestVsThreadInfo.put(req, threadInfo);
		}
	}

	static void removeRequest(Request req) {
		requestVsThreadInfo.remove(req);
	}
}
