/*
 * Turns collected objects into maps keyed by small integer ids, and turns decoded msgpack values
 * back into plain Java objects. marshall picks the layout by class: a request payload, a minute of
 * server metrics, a time-series value, and otherwise an event. Nested parts become maps and lists
 * in the same id scheme. Request fields use ids 1 to 15 from Request.RequestMarshallerUtil and the
 * rest are declared here, so the two ranges must not overlap.
 */
package com.zoho.instrument;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

import com.zoho.instrument.event.Event;

import static com.zoho.instrument.Request.RequestMarshallerUtil.*;

public class MarshallerV1 {

	/**
	 * Ids 30–37 are for payloads, 40–52 for server metrics, and 60–66 for time series and events.
	 * NAME, TYPE, TIME and VALUE are shared where both layouts have such a field.
	 */
	static final int REQUEST = 30, REQ_MAP = 31, ISSUES = 32, IS_SAMPLED = 33, CALL_ID = 34, ISSUE_TYPE = 35, VALUE = 36, FLAG = 37,
			TIME_WINDOW = 40, URLS = 41, REQ_CHAIN = 42, COUNT = 43, TOTAL_DURATION = 44, MAX_DURATION = 45, USERS = 46, DESTINATIONS = 47,
			HOST = 48, PORT = 49, CALLS = 50, CALL_TIME = 51, REQUESTS = 52,
			COMPONENT = 60, NAME = 61, TYPE = 62, INSTANCE = 63, TIME = 64, MESSAGE = 65, KEY = 66;

	/**
	 * A map of the keys and values given in turn, without the null values.
	 */
	static Map<Object, Object> map(Object... keysAndValues) {
		// Absent fields become missing keys rather than null values, so map(1, "/a", 2, null)
		// gives {1="/a"}. An odd number of arguments throws ArrayIndexOutOfBoundsException.
		Map<Object, Object> map = new HashMap<Object, Object>();
		for(int i = 0; i < keysAndValues.length; i += 2) {
			if(keysAndValues[i + 1] != null) {
				map.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return map;
	}

	static Map marshall(Object metrics) {
		if(metrics instanceof RequestPayLoad) {
			RequestPayLoad payLoad = (RequestPayLoad)metrics;
			Map<Object, Object> request = null;
			if(payLoad.request != null) {
				Request req = payLoad.request;
				// Present only when ThreadDataHandler stored one for this request.
				ThreadInfo threadInfo = ThreadDataHandler.requestVsThreadInfo.get(req);
				// Starts from asMap's fields and adds the ones asMap leaves out.
				request = req.asMap();
				request.putAll(map(EXCEPTION_TRACE, req.exceptionTrace, ERR_MSG, req.errMsg, CPU_TIME, req.cpuTime, MEMORY_ALLOCATED, req.memoryAllocated,
						THREAD_INFO, threadInfo == null ? null : threadInfo.toString()));
			}
			List<Object> issues = null;
			// Null issue details drop the ISSUES key, while an empty map gives an empty list.
			if(payLoad.issueDetails != null) {
				issues = new ArrayList<Object>();
				for(Map.Entry<Issue, PayLoadValue> entry : payLoad.issueDetails.entrySet()) {
					issues.add(map(CALL_ID, entry.getKey().callId, ISSUE_TYPE, (int)entry.getKey().issueType, VALUE, entry.getValue().value, FLAG, entry.getValue().flag));
				}
			}
			// isSampled is a primitive, so IS_SAMPLED is always present.
			return map(REQUEST, request, REQ_MAP, payLoad.reqMap, ISSUES, issues, IS_SAMPLED, payLoad.isSampled);
		}
		if(metrics instanceof ServerMetrics) {
			List<Object> urls = new ArrayList<Object>();
			for(URLMetrics urlMetrics : ((ServerMetrics)metrics).urlMap.values()) {
				List<Object> destinations = new ArrayList<Object>();
				for(Map.Entry<Destination, ArrayWrapper> entry : urlMetrics.destinationVsSummary.entrySet()) {
					long[] figures = entry.getValue().array;
					// The figures are in ArrayWrapper's order: calls, call time, requests.
					destinations.add(map(HOST, entry.getKey().host, PORT, entry.getKey().port, CALLS, figures[0], CALL_TIME, figures[1], REQUESTS, figures[2]));
				}
				// USERS is keyed by user name strings, not by ids.
				urls.add(map(URL, urlMetrics.url, URL_GROUP, urlMetrics.urlGroupName, REQ_CHAIN, urlMetrics.reqChain, REQUEST_TYPE, urlMetrics.requestType,
						COUNT, urlMetrics.count, TOTAL_DURATION, urlMetrics.totalDuration, MAX_DURATION, urlMetrics.maxDuration,
						USERS, urlMetrics.userVsCount, DESTINATIONS, destinations));
			}
			return map(TIME_WINDOW, ((ServerMetrics)metrics).getTimeWindow(), URLS, urls);
		}
		if(metrics instanceof ParamVO) {
			ParamVO vo = (ParamVO)metrics;
			return map(COMPONENT, vo.component, NAME, vo.name, TYPE, vo.type, INSTANCE, vo.instance, TIME, vo.time, VALUE, vo.value);
		}
		// Anything else must be an Event. Another type throws ClassCastException, and null throws
		// NullPointerException at getName.
		Event event = (Event)metrics;
		return map(NAME, event.getName(), MESSAGE, event.getMessage(), KEY, event.getKey(), TYPE, event.getType(), TIME, event.getTime(), VALUE, event.getEventVal());
	}

	static Object unmarshall(MapValue mapValue) {
		return toJava(mapValue);
	}

	/**
	 * Plain Java values: maps keyed by Integer ids, Long, Double, Boolean, String, List.
	 */
	private static Object toJava(Value value) {
		// Integer map keys become Integer so that lookups with the int ids match; every other
		// integer becomes a Long, so a port of 5432 decodes as 5432L.
		if(value.isMapValue()) {
			Map<Object, Object> map = new HashMap<Object, Object>();
			for(Map.Entry<Value, Value> entry : value.asMapValue().entrySet()) {
				Value key = entry.getKey();
				map.put(key.isIntegerValue() ? (Object)key.asIntegerValue().getInt() : toJava(key), toJava(entry.getValue()));
			}
			return map;
		}
		if(value.isArrayValue()) {
			List<Object> list = new ArrayList<Object>();
			for(Value element : value.asArrayValue()) {
				list.add(toJava(element));
			}
			return list;
		}
		if(value.isIntegerValue()) {
			return value.asIntegerValue().getLong();
		}
		if(value.isFloatValue()) {
			return value.asFloatValue().getDouble();
		}
		if(value.isBooleanValue()) {
			return value.asBooleanValue().getBoolean();
		}
		// Raw bytes become a String. Nil and any other kind become null.
		return value.isRawValue() ? value.asRawValue().getString() : null;
	}
}
