/*
 * Exercises how InstrumentThresholds combines default, runtime, custom and per-URL thresholds into
 * the value a call is checked against.
 */
package com.zoho.instrument;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ThresholdsTest {

	private InstrumentThresholds thresholds = new InstrumentThresholds();

	@Test
	public void newRequestTypeKeepsItsThresholdsAndTakesWebCallDefaults() throws Exception {
		CallThresholds[] web = {new CallThresholds(Collections.singletonMap("duration", 3000L))};
		Configuration.addInDefaultCallThresholds(Request.requestType.WEB_REQUEST.ordinal(), web);
		// Request type 7 gets five configured values, and its issue thresholds must keep exactly
		// those id/value pairs. Its call thresholds must be the very web-request array, not a
		// copy.
		Map<Integer, Long> configured = RuntimeConfiguration.getConfigMapForRequest(2000, 10, 4096, 100, 200);
		RuntimeConfiguration.addConfiguration(7, configured);
		IssueThresholds issueThresholds = thresholds.getDefaultIssueThresholdsObj();
		Map<Integer, Long> kept = new HashMap<Integer, Long>();
		for(Configuration.ConfVO vo : issueThresholds.getConfigurationForRequest(7)) {
			kept.put(vo.id, vo.value);
		}
		assertEquals(configured, kept);
		assertEquals(5, kept.size());
		assertSame(web, issueThresholds.getThresholdsByRequestType(7));
		assertEquals(3000L, (long)thresholds.getDefaultCallThresholds(7, new CallConf(1, 0)).getThreshold("duration"));
	}

	@Test
	public void customThresholdIsScaledAndUnknownParameterThrows() {
		RuntimeConfiguration.addCustomCallThresholds(8, (short)2, "memoryAllocated", 1.5);
		// 1572864 is 1.5 × 1048576, so the factor scales 1048576, not the default 10 that is
		// passed. An unknown parameter name throws NullPointerException.
		assertEquals(1572864L, (long)thresholds.getFinalThreshold(8, (short)2, null, "memoryAllocated", 10));
		try {
			RuntimeConfiguration.addCustomCallThresholds(8, (short)2, "unknown", 1);
			fail();
		} catch(NullPointerException expected) {
		}
	}

	@Test
	public void finalThresholdRules() {
		thresholds.addToCustomThresholds(new Configuration.ReqCallType(9, (short)1), Collections.singletonMap("duration", 500L));
		thresholds.addToURLThresholds("/slow", (short)1, Collections.singletonMap("duration", 900L));
		thresholds.addToURLThresholds("/fast", (short)1, Collections.singletonMap("duration", 100L));
		// A null parameter gives the default. In the /slow and /fast cases the larger of the URL
		// value (900 or 100) and the custom 500 wins. Type 10 has no custom entry and gets 200,
		// even though /fast has a URL value of 100.
		assertEquals(200L, (long)thresholds.getFinalThreshold(9, (short)1, "/slow", null, 200));
		assertEquals(900L, (long)thresholds.getFinalThreshold(9, (short)1, "/slow", "duration", 200));
		assertEquals(500L, (long)thresholds.getFinalThreshold(9, (short)1, "/fast", "duration", 200));
		assertEquals(200L, (long)thresholds.getFinalThreshold(10, (short)1, "/fast", "duration", 200));
	}
}
