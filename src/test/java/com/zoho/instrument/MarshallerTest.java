/*
 * Checks that a request payload, a minute of server metrics and an event survive Marshaller's
 * write and read with a version entry, and that a map from MarshallerV1 alone decodes as well.
 * Expected values use Long for integers and Integer ids for keys, matching what toJava returns.
 */
package com.zoho.instrument;

import static com.zoho.instrument.MarshallerV1.*;
import static com.zoho.instrument.Request.RequestMarshallerUtil.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.zoho.instrument.event.Event;

public class MarshallerTest {

	/**
	 * Writes the map, then reads the bytes back.
	 */
	private static Object roundTrip(Map map) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Marshaller.writeDataToOutputStream(map, out);
		return Marshaller.unmarshall(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void collectedDataRoundTripsWithItsVersion() throws Exception {
		Request request = new Request(0, new CallConf(3, 0));
		request.setURL("/a");
		request.setUserName("alice");
		// The duration becomes 40.
		request.setEndTime(request.getStartTime() + 40);
		request.addIssue(new Issue(3, (short)12), new PayLoadValue(7, true));
		// With a null request map, REQ_MAP is absent.
		RequestPayLoad payLoad = new RequestPayLoad(request, null, request.getIssueVsValue());
		payLoad.setisSampled(true);
		Map<Object, Object> decoded = (Map<Object, Object>)roundTrip(Marshaller.marshall(payLoad));
		Map<Object, Object> requestMap = (Map<Object, Object>)decoded.get(REQUEST);
		// CPU_TIME is 0 because computeCpuTimeAndMemoryAllocated never ran.
		assertEquals(Arrays.asList(1L, true, "/a", 40L, 0L), Arrays.asList(decoded.get(Marshaller.VERSION), decoded.get(IS_SAMPLED),
				requestMap.get(URL), requestMap.get(DURATION), requestMap.get(CPU_TIME)));
		// Issue type 12 is widened to int when marshalled and decodes as 12L.
		assertEquals(Collections.singletonList(map(CALL_ID, 3L, ISSUE_TYPE, 12L, VALUE, 7L, FLAG, true)), decoded.get(ISSUES));
		ServerMetrics minute = new ServerMetrics();
		minute.setDelayTime(60000L);
		// An empty chain is kept; only null values are dropped.
		URLMetrics urlMetrics = minute.addInUrlMap("/a", "pages", "", 0);
		urlMetrics.modifyUrlParameters(request);
		urlMetrics.modifyUserParameters(request);
		// isNewDest true sets REQUESTS to 1.
		urlMetrics.modifyDestParameters(new Call(0, 5), new Destination("db", 5432), true);
		// USERS is keyed by the string "alice", not by an id.
		assertEquals(map(Marshaller.VERSION, 1L, TIME_WINDOW, 60000L, URLS, Collections.singletonList(map(URL, "/a", URL_GROUP, "pages", REQ_CHAIN, "",
				REQUEST_TYPE, 0L, COUNT, 1L, TOTAL_DURATION, 40L, MAX_DURATION, 40L, USERS, map("alice", 1L),
				DESTINATIONS, Collections.singletonList(map(HOST, "db", PORT, 5432L, CALLS, 1L, CALL_TIME, 5L, REQUESTS, 1L))))), roundTrip(Marshaller.marshall(minute)));
		Event event = Event.getEvent("DOWN", "down", "db", "JVM_EVENT");
		// Only the message is compared, since the event's time changes from run to run.
		assertEquals("down", ((Map)roundTrip(Marshaller.marshall(event))).get(MESSAGE));
	}

	@Test
	public void dataWithoutVersionDecodes() throws Exception {
		// Built with MarshallerV1 directly, so no version key is written. The time decodes as
		// 60000L and the value as the Double 2.5.
		Map vo = MarshallerV1.marshall(new ParamVO("Jvm-Parameters", "Busy", "jvm", "instance", 60000, 2.5));
		assertEquals(map(COMPONENT, "Jvm-Parameters", NAME, "Busy", TYPE, "jvm", INSTANCE, "instance", TIME, 60000L, VALUE, 2.5), roundTrip(vo));
	}
}
