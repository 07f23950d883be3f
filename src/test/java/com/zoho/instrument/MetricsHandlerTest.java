/*
 * Drives the static MetricsHandler entry points with hand-made requests and calls, then reads the
 * per-minute results from its private static timeMap. That map is shared by all tests, so each
 * test records under its own URL.
 */
package com.zoho.instrument;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class MetricsHandlerTest {

	private static Destination db = new Destination("db", 5432), cache = new Destination("cache", 6379);

	/**
	 * Builds a type-0 request whose end time is its start plus duration, so the handler sees
	 * exactly that duration.
	 */
	private static Request request(String url, String userName, long duration) {
		Request request = new Request(0, new CallConf(1, 0));
		request.setURL(url);
		request.setUserName(userName);
		request.setEndTime(request.getStartTime() + duration);
		return request;
	}

	/**
	 * Finds the minute bucket by the rounded-off minute of time, then the URL entry keyed by the
	 * list (url, null, "", 0). Returns null when either is absent.
	 */
	private static URLMetrics recorded(String url, long time) throws Exception {
		Field field = MetricsHandler.class.getDeclaredField("timeMap");
		field.setAccessible(true);
		ServerMetrics minute = ((Map<Long, ServerMetrics>)field.get(null)).get(DateUtil.getRoundOffMinute(time));
		return minute == null ? null : minute.urlMap.get(Arrays.asList(url, null, "", 0));
	}

	@Test
	public void requestsAreCountedPerUrlAndUser() throws Exception {
		Request first = request("/a", "alice", 30), second = request("/a", null, 50), unnamed = request(null, "bob", 10);
		MetricsHandler.onReqComplete(first, "/a");
		MetricsHandler.onReqComplete(second, "/a");
		MetricsHandler.onReqComplete(unnamed, null);
		// Only the two /a requests count: 30 + 50 gives total 80 and max 50. The null-user request
		// adds no userVsCount entry, and the null-URL request records nothing.
		URLMetrics metrics = recorded("/a", first.getStartTime() + 30);
		assertEquals(Arrays.asList(2L, 80L, 50L), Arrays.asList(metrics.count, metrics.totalDuration, metrics.maxDuration));
		assertEquals(1, metrics.userVsCount.size());
		assertEquals(1L, (long)metrics.userVsCount.get("alice"));
		assertNull(recorded(null, unnamed.getStartTime() + 10));
	}

	@Test
	public void callsAreSummedPerDestination() throws Exception {
		Request request = request("/b", null, 0), unnamed = request(null, null, 0);
		MetricsHandler.onCallComplete(new Call(0, 4), request, db, true);
		MetricsHandler.onCallComplete(new Call(5, 6), request, db, false);
		MetricsHandler.onCallComplete(new Call(12, 3), request, cache, true);
		MetricsHandler.onCallComplete(new Call(0, 4), unnamed, db, true);
		// The db calls lasting 4 and 6 give count 2 and total 10. The time passed, start plus 15,
		// is where the cache call (12, 3) ends.
		URLMetrics metrics = recorded("/b", request.getStartTime() + 15);
		assertArrayEquals(new long[] {2, 10, 1}, metrics.destinationVsSummary.get(db).array);
		assertArrayEquals(new long[] {1, 3, 1}, metrics.destinationVsSummary.get(cache).array);
		assertNull(recorded(null, unnamed.getStartTime() + 4));
	}

	@Test
	public void callsBeforeTheUrlIsKnownAreAddedToTheUrl() throws Exception {
		Request request = request(null, null, 0), idle = request(null, null, 0);
		request.getCallSummary().addCall(new Call(0, 4), db);
		request.getCallSummary().addCall(new Call(5, 7), db);
		MetricsHandler.addURLStatsForCallsBeforeSecurityFilter(request, "/c");
		MetricsHandler.addURLStatsForCallsBeforeSecurityFilter(idle, "/d");
		long now = System.currentTimeMillis();
		// Calls summed before the URL was known, lasting 4 and 7, land under /c in the current
		// minute. A request with no calls creates no /d entry.
		assertArrayEquals(new long[] {2, 11, 1}, recorded("/c", now).destinationVsSummary.get(db).array);
		assertNull(recorded("/d", now));
	}

	@Test(timeout = 5000)
	public void endedMinuteIsHandedBack() throws Exception {
		Request request = request("/e", null, 0);
		MetricsHandler.onCallComplete(new Call(-120000, 0), request, db, true);
		ServerMetrics minute = MetricsHandler.getExpiredObject();
		assertEquals(DateUtil.getRoundOffMinute(request.getStartTime() - 120000), minute.getTimeWindow());
		assertNotNull(minute.urlMap.get(Arrays.asList("/e", null, "", 0)));
	}
}
