/*
 * Tracks one request. Start time, thread and that thread's CPU time and allocated bytes are
 * captured at construction, so later differences measure only this request. Setters fill in the
 * URL, naming and user data, setEndTime fixes the duration, and issues found for its calls collect
 * in a concurrent map. asMap and getAsBuilder render it for the payload and as one line of text.
 */
package com.zoho.instrument;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A request being served. It is made on the thread that serves it.
 */
public class Request {

	/**
	 * The ordinals 0 and 1 serve as request type ids.
	 */
	public enum requestType { WEB_REQUEST, SCHEDULE_REQUEST }

	static final int HANGED_STATUS = 1;

	static final int HIGH_CPU_STATUS = 2;

	static class RequestMarshallerUtil {
		static final int URL = 1, URL_GROUP = 2, START_TIME = 3, DURATION = 4, REQUEST_TYPE = 5, STATUS = 6, CUSTOM_STRING = 7,
				NO_OF_REMOTE_CALLS = 8, EXCEPTION_TRACE = 9, ERR_MSG = 10, CPU_TIME = 11, MEMORY_ALLOCATED = 12, THREAD_INFO = 13, BYTES_IN = 14, BYTES_OUT = 15;
	}

	/**
	 * The com.sun.management cast gives access to per-thread allocated bytes. Where the platform
	 * bean is not of that type, class initialisation fails with ClassCastException.
	 */
	private static com.sun.management.ThreadMXBean mxBean = (com.sun.management.ThreadMXBean)ManagementFactory.getThreadMXBean();

	private long startTime = System.currentTimeMillis();

	private long duration;

	private int requestType;

	private CallConf callConf;

	private String url, urlGroupName, reqChain, customString;

	String userName, exceptionTrace, errMsg;

	int status;

	private boolean sampled, isRequestEligibleToSend;

	boolean canBeInstrumented = true;

	/**
	 * The constructing thread, whose id the CPU and memory readings use.
	 */
	Thread currentThread = Thread.currentThread();

	private long threadID = currentThread.getId();

	/**
	 * Converted from nanoseconds to milliseconds to match cpuTime.
	 */
	private long initialCpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(threadID));

	private long initialMemory = mxBean.getThreadAllocatedBytes(threadID);

	long cpuTime, memoryAllocated;

	long oldCpuTime, oldThreadBlockedCount, oldWaitedCount;

	int noOfSameStateSeen;

	private CallSummary callSummary = new CallSummary();

	/**
	 * A second issue with the same call id and type replaces the first one's value.
	 */
	private Map<Issue, PayLoadValue> issueVsValue = new ConcurrentHashMap<Issue, PayLoadValue>();

	public Request(int requestType, CallConf callConf) {
		this.requestType = requestType;
		this.callConf = callConf;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setUrlGroupName(String urlGroupName) {
		this.urlGroupName = urlGroupName;
	}

	public void setReqChain(String reqChain) {
		this.reqChain = reqChain;
	}

	public void setCustomString(String customString) {
		this.customString = customString;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setSampled(boolean sampled) {
		this.sampled = sampled;
	}

	public void setIsRequestEligibleToSend(boolean isRequestEligibleToSend) {
		this.isRequestEligibleToSend = isRequestEligibleToSend;
	}

	/**
	 * The duration stays 0 while the request runs.
	 */
	public void setEndTime(long endTime) {
		// A request started at 1000 and ended at 1040 gets 40.
		duration = endTime - startTime;
	}

	long getStartTime() {
		return startTime;
	}

	long getDuration() {
		return duration;
	}

	String getURL() {
		return url;
	}

	String getUrlGroupName() {
		return urlGroupName;
	}

	String getReqChain() {
		return reqChain;
	}

	int getRequestType() {
		return requestType;
	}

	String getCustomString() {
		return customString;
	}

	public CallSummary getCallSummary() {
		return callSummary;
	}

	CallConf getCallConf() {
		return callConf;
	}

	long getThreadID() {
		return threadID;
	}

	long getInitialCpuTime() {
		return initialCpuTime;
	}

	boolean isSampled() {
		return sampled;
	}

	boolean getIsRequestEligibleToSend() {
		return isRequestEligibleToSend;
	}

	Map<Issue, PayLoadValue> getIssueVsValue() {
		return issueVsValue;
	}

	void addIssue(Issue issue, PayLoadValue value) {
		issueVsValue.put(issue, value);
	}

	/**
	 * Sets the status field, for example HANGED_STATUS or HIGH_CPU_STATUS.
	 */
	void setISFailed(int status) {
		this.status = status;
	}

	void setExceptionTrace(String exceptionTrace) {
		this.exceptionTrace = exceptionTrace;
	}

	void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	/**
	 * The CPU ms and bytes that the request's thread used since the request started.
	 */
	void computeCpuTimeAndMemoryAllocated() {
		// Reads the request's thread by id, so it can be called from another thread. With 120 ms
		// of CPU at construction and 150 now, cpuTime becomes 30.
		cpuTime = TimeUnit.NANOSECONDS.toMillis(mxBean.getThreadCpuTime(threadID)) - initialCpuTime;
		memoryAllocated = mxBean.getThreadAllocatedBytes(threadID) - initialMemory;
	}

	Map<Object, Object> asMap() {
		// Only these seven fields are included. A null URL, group or custom string is left out,
		// while the primitives are always present.
		return MarshallerV1.map(RequestMarshallerUtil.URL, url, RequestMarshallerUtil.URL_GROUP, urlGroupName, RequestMarshallerUtil.START_TIME, startTime,
				RequestMarshallerUtil.DURATION, duration, RequestMarshallerUtil.REQUEST_TYPE, requestType, RequestMarshallerUtil.STATUS, status,
				RequestMarshallerUtil.CUSTOM_STRING, customString);
	}

	StringBuilder getAsBuilder() {
		// Fields are separated by spaces, and a null URL or custom string prints as "null".
		return new StringBuilder().append(startTime).append(' ').append(threadID).append(' ').append(currentThread.getName()).append(' ')
				.append(requestType).append(' ').append(url).append(' ').append(customString);
	}

	/**
	 * Each element is followed by a newline; an empty array gives "".
	 */
	static String convertArrayToString(StackTraceElement[] elements) {
		StringBuilder builder = new StringBuilder();
		for(StackTraceElement element : elements) {
			builder.append(element).append('\n');
		}
		return builder.toString();
	}
}
