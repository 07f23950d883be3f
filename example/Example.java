/*
 * Drives the instrumentation library from a main method. It registers default and custom call
 * thresholds, then passes each request through serve and then complete. Afterwards it drains the
 * request holder's queue, printing each payload after a marshalling round trip, and finally prints
 * the closed minute.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import com.zoho.instrument.*;

/**
 * Plays the agent's instrumentation: serves a few requests and prints what the library collects.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// WEB_REQUEST's ordinal, 0, serves as the request type id.
		int web = Request.requestType.WEB_REQUEST.ordinal();
		// One CallThresholds entry, at index 0, with a duration threshold of 3000 for web
		// requests.
		Configuration.addInDefaultCallThresholds(web, new CallThresholds[] {new CallThresholds(Collections.singletonMap("duration", 3000L))});
		// Request type 5 is the one the sampled request below uses.
		RuntimeConfiguration.addConfiguration(5, RuntimeConfiguration.getConfigMapForRequest(2000, 10, 0, 0, 0));
		RuntimeConfiguration.addCustomCallThresholds(5, (short)1, "duration", 1.5);
		CallConf callConf = new CallConf(1, 0);
		Destination database = new Destination("db.example", 5432);
		// alice is served twice and bob once, so the per-user counts differ.
		for(String user : new String[] {"alice", "bob", "alice"}) {
			Request request = serve(new Request(web, callConf), "/home");
			request.setUserName(user);
			// One call starting 1 ms into the request and lasting 4 ms.
			MetricsHandler.onCallComplete(new Call(1, 4), request, database, true);
			complete(request, "/home");
		}
		// This request's calls are recorded before it has a URL. addCall turns the call into the
		// summary {1 call, 3 ms, 1 request} for the database.
		Request early = new Request(web, callConf);
		RequestHolder.addStartedRequest(early);
		early.getCallSummary().addCall(new Call(0, 3), database);
		MetricsHandler.addURLStatsForCallsBeforeSecurityFilter(early, "/login");
		// The URL is set only here, after the earlier calls were handed over for /login.
		complete(serve(early, "/login"), "/login");
		Request sampled = serve(new Request(5, callConf), "/report");
		sampled.setSampled(true);
		complete(sampled, "/report");
		// A request with a null URL goes through the same path.
		complete(serve(new Request(web, callConf), null), null);
		Object payLoad;
		// getMetrics polls, so the loop stops as soon as the queue is empty.
		while((payLoad = RequestHolder.getMetricHolder().getMetrics()) != null) {
			print("payload", payLoad);
		}
		System.out.println("waiting for the minute to close...");
		print("closed minute", MetricsHandler.getExpiredObject());
		System.exit(0);
	}

	static Request serve(Request request, String url) {
		request.setURL(url);
		request.setIsRequestEligibleToSend(true);
		RequestHolder.addStartedRequest(request);
		return request;
	}

	static void complete(Request request, String url) throws Exception {
		// startTime was taken at construction, so the duration is at least 5 ms.
		request.setEndTime(System.currentTimeMillis() + 5);
		MetricsHandler.onReqComplete(request, url);
		RequestHolder.addCompletedRequest(request);
		RequestHolder.removeRequest(request);
	}

	/**
	 * Prints the decoded form, which is what a reader of the written bytes gets back.
	 */
	static void print(String what, Object metrics) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Marshaller.writeDataToOutputStream(Marshaller.marshall(metrics), out);
		System.out.println(what + ": " + Marshaller.unmarshall(new ByteArrayInputStream(out.toByteArray())));
	}
}
