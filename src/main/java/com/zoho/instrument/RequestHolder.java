/*
 * Tracks requests that are in flight and decides what each one sends to the metric holder. A
 * request enters startedRequest when it starts and leaves it either on completion or when the
 * background timer reports it. Whichever path removes the request from this map is the one allowed
 * to report it, so at most one of the two paths sends it. The daemon timer starts after 15 seconds
 * and repeats every 30; it scans for CPU-hogging or hung requests, then sends queue-full
 * statistics. writeDataToFile dumps all in-flight requests as text lines.
 */
package com.zoho.instrument;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestHolder {

	/**
	 * Used as a concurrent set. The String value is only a presence marker, and
	 * addCompletedRequest checks it through the result of remove.
	 */
	private static ConcurrentHashMap<Request, String> startedRequest = new ConcurrentHashMap<Request, String>();

	private static ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

	//To start checking for hang thread after 15 sec of application start.
	private static long hang_thread_start_delay = 15000l;

	//To check for hang threads every 30 sec once 
	private static long hang_thread_interval = 30000l;

	/**
	 * Alive time in milliseconds a web request must exceed before its CPU share is checked;
	 * schedule requests use the next value instead. A configured value of 0 keeps these defaults.
	 */
	private static int cpu_hogging_threshold_web = 30000;

	private static int cpu_hogging_threshold_schedules = 60000;

	private static MetricHolder holder = null;

	private static Logger logger = Logger.getLogger(RequestHolder.class.getName());

	static {
		try {
			JVMetrics.init();
			holder = new MetricHolder(MetricHolder.MetricHolderType.REQUEST);
			// A daemon timer, so it does not keep the JVM alive.
			Timer hangThreadIdentifier = new Timer("Hang-Thread-Identifier", true);
			cpu_hogging_threshold_web = Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB).intValue()  == 0 ? cpu_hogging_threshold_web : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB).intValue();
			cpu_hogging_threshold_schedules =  Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES).intValue() == 0 ? cpu_hogging_threshold_schedules : Configuration.getFromConstantMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES).intValue();
			hangThreadIdentifier.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// Any Throwable is caught so that one failing scan does not end the timer
						// thread and cancel its later runs.
						sendProblematicRequestsToServer();
						holder.sendMetricQueueFullStats();
						TimeSeriesDispatcher.getMetricHolder().sendMetricQueueFullStats();
					} catch (Throwable exc) {
						logger.log(Level.INFO, "Exception while sending hanged request to server", exc);
					}
				}
			}, hang_thread_start_delay, hang_thread_interval);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in RequestHolder initializing ", t);
		}
	}

	public static void addStartedRequest(Request req) {
		startedRequest.put(req, "");
	}

	public static void removeRequest(Request req) {
		startedRequest.remove(req);
		TEHandler.removeRequest(req);
		ThreadDataHandler.removeRequest(req);
	}

	static void writeDataToFile(String fileName) throws Exception  {
		FileOutputStream out = null;
		FileLock fileLock = null;
		FileChannel fc = null;
		try {
			// The file is made readable and writable by all users, and FileOutputStream truncates
			// it. The channel lock is exclusive while the requests are written.
			File file = new File(fileName);
			file.createNewFile();
			file.setReadable(true,false);
			file.setWritable(true,false);
			out = new FileOutputStream(fileName);
			fc = out.getChannel();
			fileLock = fc.lock();
			// Iteration over the concurrent map is weakly consistent, so requests added or removed
			// during the dump may or may not appear in it.
			Iterator<Map.Entry<Request,String>> iterator = startedRequest.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<Request,String> entry = iterator.next();
				Request req = entry.getKey();
				StringBuilder builder = req.getAsBuilder();
				builder.append("\n");
				byte[] arr = builder.toString().getBytes();
				out.write(arr);
			}
			fileLock.release();
		}finally {
			if(fileLock != null) {
				fileLock.release();
			}
			if(fc != null) {
				fc.close();
			}
			if(out != null) {
				out.close();
			}
		}
	}

	public static void addCompletedRequest(Request req) throws Exception {
		// The request is always removed first, even when nothing ends up being sent.
		String value = startedRequest.remove(req);
		// Sending to the dev view needs both the ENABLE_DEVVIEW constant set to 1 and the request
		// itself being eligible.
		boolean sendToDev = Configuration.getFromConstantMap(Configuration.Constants.ENABLE_DEVVIEW).intValue() == 1 ? req.getIsRequestEligibleToSend() : false;
		boolean sendToIssueDev = req.getIssueVsValue().size() > 0;
		boolean isSampled = req.isSampled();
		if(!sendToDev && !sendToIssueDev) {
			return ;
		}
		// A null value means the request was never added or was already taken out, for example by
		// the problematic-request scan that reports it; either way it is not sent here.
		if(value == null) {
			return;
		}
		if(!req.canBeInstrumented) {
			return;
		}
		RequestPayLoad payLoad = new RequestPayLoad();
		// For example, an unsampled request with issues while the dev view is off sends the issue
		// details plus the request's map, without the full request. A sampled request also carries
		// the full request.
		if(sendToIssueDev) {
			payLoad.setIssueDetails(req.getIssueVsValue());
			if(!isSampled) {
				//sending only the meta data when the request is not sampled
				payLoad.setReqMap(req.asMap());
			}
		}
		if(sendToDev || isSampled) {
			payLoad.setRequest(req);
		}
		payLoad.setisSampled(isSampled);
		holder.addMetrics(payLoad);

	}

	private static void sendProblematicRequestsToServer() {
		Iterator<Map.Entry<Request, String>> iterator = startedRequest.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Request, String> entry = iterator.next();
			Request req = entry.getKey();
			// The CPU check runs first, and when it flags a request the hang check is skipped for
			// that pass.
			if(isCPUHoggingRequest(req) || (isHanged(req))) {
				//only the thread that removes the request reports it
				if(startedRequest.remove(req) != null) {
					// The stack trace is taken from the still-running thread, and the report is
					// marked sampled so the full request is included.
					String trace = Request.convertArrayToString(req.currentThread.getStackTrace());
					req.setExceptionTrace(trace);
					req.setErrMsg("");
					req.computeCpuTimeAndMemoryAllocated();
					req.setEndTime(System.currentTimeMillis());
					RequestPayLoad requestPayLoad = new RequestPayLoad(req, null, req.getIssueVsValue());
					requestPayLoad.setisSampled(true);
					holder.addMetrics(requestPayLoad);
				}  
			}
		}
	}

	private static boolean isHanged(Request req) {
		// Only requests still running, with a duration of 0, are checked. A request counts as hung
		// when its thread's CPU time, blocked count and waited count match the previous snapshot
		// on five consecutive scans. With a 30-second interval, that is about two and a half
		// minutes without change after the snapshot is taken. Any change resets both the snapshot
		// and the counter.
		if(req.getDuration() == 0L) {
			ThreadInfo threadInfo = mxBean.getThreadInfo(req.getThreadID());
			// No ThreadInfo means the thread is no longer alive, so the request is not treated as
			// hung.
			if(threadInfo == null) {
				return false;
			}
			long currentCpuTime = mxBean.getThreadCpuTime(req.getThreadID());
			long blockedCount = threadInfo.getBlockedCount();
			long waitedCount = threadInfo.getWaitedCount();
			if(req.oldCpuTime == currentCpuTime && req.oldThreadBlockedCount == blockedCount && req.oldWaitedCount == waitedCount) {
				req.noOfSameStateSeen+=1;
				if(req.noOfSameStateSeen >= 5) {
					req.setISFailed(Request.HANGED_STATUS);
					ThreadDataHandler.addThreadInfo(req);
					req.addIssue(new Issue(req.getCallConf().getCallId(), (short) 12), new PayLoadValue(0l,true));
					return true;
				}
			} else {
				req.oldCpuTime = currentCpuTime;
				req.oldThreadBlockedCount = blockedCount;
				req.oldWaitedCount = waitedCount;
				req.noOfSameStateSeen = 0;
			}
			// Schedule requests with a custom string are reported as long-running on every scan
			// that does not find them hung.
			if(req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal()) {
				if(req.getCustomString() != null) {
					TEHandler.sendLongRunningJobs(req,System.currentTimeMillis()-req.getStartTime());
				}
			}
		}
		return false;
	}
	
	private static boolean isCPUHoggingRequest(Request req) {
		long threshold = 0l;
		if(req.getRequestType() == Request.requestType.SCHEDULE_REQUEST.ordinal()) {
			threshold =  cpu_hogging_threshold_schedules;
		}
		else {
			threshold =  cpu_hogging_threshold_web;
		}
		logger.log(Level.FINE, "Threshold for request is {0}", threshold);
		long currentTime = System.currentTimeMillis();
		long requestCurrentAliveTime = currentTime - req.getStartTime();
		logger.log(Level.FINE,"request alive time "+requestCurrentAliveTime);
		// A request alive no longer than the threshold is never checked. For example, a web
		// request alive 40000 ms with 34000 ms of CPU since it started gives 85 percent and is
		// flagged; with 20000 ms of CPU it gives 50 percent and is not.
		if(requestCurrentAliveTime <= threshold) {
			return false;
		}
		else {
			// Thread CPU time is reported in nanoseconds. It is converted to milliseconds and
			// reduced by the CPU time the thread had when the request began.
			long currentCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(req.getThreadID())) - req.getInitialCpuTime();
			if(currentCpuTime == 0 || requestCurrentAliveTime == 0) {
				return false;
			}
			int percentageOfTimeTaken = (int) (currentCpuTime * 100 / requestCurrentAliveTime);
			logger.log(Level.FINE,"percentage of time taken "+percentageOfTimeTaken);
			if(percentageOfTimeTaken >= 80) {
				req.setISFailed(Request.HIGH_CPU_STATUS);
				req.addIssue(new Issue(req.getCallConf().getCallId(), (short) 11), new PayLoadValue(currentCpuTime,true));
				return true;
			}
			return false;
		}
	}

	public static MetricHolder getMetricHolder() {
		return holder;
	}
}
