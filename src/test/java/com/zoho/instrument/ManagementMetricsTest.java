/*
 * Starts an embedded Tomcat with one worker thread and a blocking servlet, fills that thread with
 * a single request, registers a running request, and runs ManagementMetrics four times by hand. It
 * expects a busy count of 1 and 100 percent for the connector's port, and a
 * TOMCAT_THREADS_EXHAUSTED event. It also expects a dump file whose first line is the running
 * request's text form.
 */
package com.zoho.instrument;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.memorymapping.MemoryMapDS;

public class ManagementMetricsTest {

	@Test
	public void busyTomcatPoolIsWatchedAndExhaustionReported() throws Exception {
		CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.getEngine().setName("Catalina");
		// Port 0 picks a free port; getLocalPort reports it.
		tomcat.setPort(0);
		// With a single thread, one blocked request uses the whole pool.
		tomcat.getConnector().setProperty("maxThreads", "1");
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "hold", new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				busy.countDown();
				try {
					// The request holds the worker thread until the test counts down release.
					release.await();
				} catch(InterruptedException e) {
				}
			}
		});
		context.addServletMappingDecoded("/", "hold");
		tomcat.start();
		// Sent on its own thread because openStream blocks until the servlet returns.
		new Thread(() -> {
			try {
				new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/").openStream().close();
			} catch(Exception e) {
			}
		}).start();
		// Waits until the servlet holds the thread, so the runs see a busy pool.
		busy.await();
		Request running = new Request(0, new CallConf(1, 0));
		running.setURL("/running");
		RequestHolder.addStartedRequest(running);
		// The JVM-Metrics timer that JVMetrics.init creates must already be running as a daemon.
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("JVM-Metrics") && thread.isDaemon()));
		ManagementMetrics metrics = new ManagementMetrics();
		for(int run = 1; run <= 4; run++) {
			// The check precedes each run, so runs one to three must queue nothing.
			assertNull(TimeSeriesDispatcher.getMetricHolder().getMetrics());
			metrics.run();
		}
		release.countDown();
		Map<String, Double> values = new HashMap<String, Double>();
		// Reads the current minute's values, which TimeSeries still holds rather than queues.
		for(ParamVO vo : TimeSeries.parameterVsValue.values()) {
			values.put(vo.name, vo.value);
		}
		int port = tomcat.getConnector().getPort();
		// A delta of 0 demands exact values.
		assertEquals(1, values.get("Tomcat Busy Threads:" + port), 0);
		assertEquals(100, values.get("Tomcat Busy Threads Percentage:" + port), 0);
		Event event = (Event)TimeSeriesDispatcher.getMetricHolder().getMetrics();
		assertEquals("TOMCAT_THREADS_EXHAUSTED", event.getName());
		// The dump is named from the process id and the event's time, with a .MemMap suffix.
		File dump = new File("/tmp/mi_mm/" + MemoryMapDS.getPid() + "_" + event.getTime() + ".MemMap");
		assertEquals(running.getAsBuilder().toString(), Files.readAllLines(dump.toPath()).get(0));
		dump.delete();
		tomcat.stop();
	}
}
