/*
 * Checks what RequestHolder queues on its metric holder once requests finish or run too long.
 * Requests are first registered as started. Completing one, or running the private problem check,
 * may put one RequestPayLoad on the queue, and the tests pull from it to see what was sent.
 */
package com.zoho.instrument;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import com.zoho.instrument.event.Event;

public class RequestHolderTest {

	static {
		// Set in a static block so the threshold is in place before any test reaches
		// RequestHolder.
		System.setProperty("CPU_HOGGING_THRESHOLD_WEB", "100");
	}

	/**
	 * Registers a type-0 request for /r with call id 4, optionally carrying one issue, so that
	 * completing it can produce a payload.
	 */
	private static Request started(boolean sampled, boolean withIssue) {
		Request request = new Request(0, new CallConf(4, 0));
		request.setURL("/r");
		request.setSampled(sampled);
		request.setIsRequestEligibleToSend(true);
		if(withIssue) {
			request.addIssue(new Issue(4, (short)2), new PayLoadValue(9, true));
		}
		RequestHolder.addStartedRequest(request);
		return request;
	}

	private static RequestPayLoad completed(Request request) throws Exception {
		RequestHolder.addCompletedRequest(request);
		return (RequestPayLoad)RequestHolder.getMetricHolder().getMetrics();
	}

	@Test
	public void completedRequestIsReportedByItsKind() throws Exception {
		Request notSampled = started(false, true);
		RequestPayLoad payLoad = completed(notSampled);
		// A request that is not sampled is sent as its map plus its issues, without the request
		// object.
		assertEquals(Arrays.asList(null, notSampled.asMap(), notSampled.getIssueVsValue(), false), Arrays.asList(payLoad.request, payLoad.reqMap, payLoad.issueDetails, payLoad.isSampled));
		Request sampled = started(true, true);
		payLoad = completed(sampled);
		assertEquals(Arrays.asList(sampled, null, sampled.getIssueVsValue(), true), Arrays.asList(payLoad.request, payLoad.reqMap, payLoad.issueDetails, payLoad.isSampled));
		// Nothing is queued for a request with no issue, or for one that was never registered as
		// started.
		assertNull(completed(started(false, false)));
		Request neverStarted = new Request(0, new CallConf(4, 0));
		neverStarted.addIssue(new Issue(4, (short)2), new PayLoadValue(9, true));
		assertNull(completed(neverStarted));
		// With ENABLE_DEVVIEW set, even an issue-free request is sent as the object itself. The
		// property is cleared at once so later tests don't see it.
		System.setProperty("ENABLE_DEVVIEW", "1");
		Request devView = started(false, false);
		payLoad = completed(devView);
		System.clearProperty("ENABLE_DEVVIEW");
		assertEquals(Arrays.asList(devView, null, null), Arrays.asList(payLoad.request, payLoad.reqMap, payLoad.issueDetails));
	}

	@Test
	public void cpuHoggingAndHungRequestsAreSentOnce() throws Exception {
		Method check = RequestHolder.class.getDeclaredMethod("sendProblematicRequestsToServer");
		check.setAccessible(true);
		Request[] requests = new Request[2];
		CountDownLatch running = new CountDownLatch(2), done = new CountDownLatch(1);
		AtomicBoolean spin = new AtomicBoolean(true);
		// This thread busy-spins on its web request, while the schedule request below blocks on a
		// latch without using CPU.
		new Thread(() -> {
			requests[0] = started(false, false);
			running.countDown();
			while(spin.get()) {
			}
		}).start();
		new Thread(() -> {
			requests[1] = new Request(Request.requestType.SCHEDULE_REQUEST.ordinal(), new CallConf(5, 0));
			requests[1].setCustomString("nightly-job");
			RequestHolder.addStartedRequest(requests[1]);
			running.countDown();
			try {
				done.await();
			} catch(InterruptedException e) {
			}
		}).start();
		running.await();
		// The wait lets both requests outlast the 100 threshold before the check runs. The eight
		// calls test that repeated checks queue each request only once.
		Thread.sleep(500);
		for(int i = 0; i < 8; i++) {
			check.invoke(null);
		}
		spin.set(false);
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("Hang-Thread-Identifier") && thread.isDaemon()));
		assertProblem(requests[0], 4, 11);
		assertProblem(requests[1], 5, 12);
		assertNotNull(ThreadDataHandler.requestVsThreadInfo.get(requests[1]));
		// Exactly two payloads were queued, the web request's first.
		assertNull(RequestHolder.getMetricHolder().getMetrics());
		done.countDown();
		// One LONG_RUNNING_JOB event, keyed by the custom string, is expected on the time-series
		// queue, and no more.
		Event event = (Event)TimeSeriesDispatcher.getMetricHolder().getMetrics();
		assertEquals(Arrays.asList("LONG_RUNNING_JOB", "nightly-job"), Arrays.asList(event.getName(), event.getKey()));
		assertNull(TimeSeriesDispatcher.getMetricHolder().getMetrics());
	}

	private static void assertProblem(Request request, int callId, int issueType) {
		RequestPayLoad payLoad = (RequestPayLoad)RequestHolder.getMetricHolder().getMetrics();
		assertSame(request, payLoad.request);
		assertTrue(payLoad.isSampled);
		assertTrue(payLoad.issueDetails.containsKey(new Issue(callId, (short)issueType)));
	}

	@Test
	public void runningRequestsAreDumped() throws Exception {
		Request request = started(false, false);
		File file = File.createTempFile("running", ".MemMap");
		file.deleteOnExit();
		// The request is removed after the dump so it stays registered only while it is written;
		// the file must hold exactly its one line.
		RequestHolder.writeDataToFile(file.getPath());
		RequestHolder.removeRequest(request);
		assertEquals(Collections.singletonList(request.getAsBuilder().toString()), Files.readAllLines(file.toPath()));
	}
}
