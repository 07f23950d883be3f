/*
 * Starts a daemon timer named JVM-Metrics that runs ManagementMetrics every minute, beginning one
 * minute after init.
 */
package com.zoho.instrument;

import java.util.Timer;

public class JVMetrics {

	static void init() {
		new Timer("JVM-Metrics", true).schedule(new ManagementMetrics(), 60000, 60000);
	}
}
