/*
 * Aggregates finished requests and calls into per-minute ServerMetrics buckets. Each event
 * computes an end time, rounds it to its minute window, and updates the URLMetrics for the
 * request's URL inside that window's bucket. A new bucket is stored in timeMap and also placed on
 * a DelayQueue. A consumer calling getExpiredObject takes each bucket once its delay passes and
 * drops it from the map.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetricsHandler {

	private static Map<Long, ServerMetrics> timeMap
			= new ConcurrentHashMap<Long, ServerMetrics>();

	private static BlockingQueue<ServerMetrics> queue = new DelayQueue<ServerMetrics>();

	private static Logger logger = Logger.getLogger(MetricsHandler.class.getName());

	public static void onReqComplete(Request request, String url) {
		try {
			if(url == null) {
				// A null URL is logged as a severe error here, whereas the other two entry points
				// return silently.
				throw new Exception("URL is null");
			}
			long endTime = request.getStartTime() + request.getDuration();
			ServerMetrics serverMetrics = addInTimeMapAndQueue(endTime);
			URLMetrics urlMetrics = serverMetrics.addInUrlMap(url,request.getUrlGroupName(),getReqChain(request),request.getRequestType());
			urlMetrics.modifyUrlParameters(request);
			urlMetrics.modifyUserParameters(request);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding to time map."
					+ " On Req complete:", e);
		}
	}
	
	private static String getReqChain(Request req) {
		return req.getReqChain() == null ? "" :req.getReqChain();
	}

	public static void onCallComplete(Call call, Request req, Destination destination, boolean isNewDest) {
		try {
			String url = req.getURL();
			if(url == null) {
				return;
			}
			// The call's start time is added to the request's start time, so it is treated as an
			// offset from the request start.
			long endTime = call.getStartTime() + call.getDuration() + req.getStartTime();
			ServerMetrics serverMetrics = addInTimeMapAndQueue(endTime);
			URLMetrics urlMetrics = serverMetrics.addInUrlMap(url,req.getUrlGroupName(),getReqChain(req),req.getRequestType());
			urlMetrics.modifyDestParameters(call,destination,isNewDest);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding to time map."
					+ "On call complete", e);
		}
	}
	
	public static void addURLStatsForCallsBeforeSecurityFilter(Request req, String url) {
		try {
			if(url == null) {
				return;
			}
			CallSummary callSummary = req.getCallSummary();
			Map<Destination, ArrayWrapper> destinationVsSummary = callSummary.getDestinationVsSummary();
			// Nothing is recorded when the request has no per-destination call summaries. The
			// bucket is picked from the current wall-clock time rather than from the request's
			// timings.
			if(destinationVsSummary.size() == 0) {
				return;
			}
			long endTime = System.currentTimeMillis();
			ServerMetrics serverMetrics = addInTimeMapAndQueue(endTime);
			URLMetrics urlMetrics = serverMetrics.addInUrlMap(url,req.getUrlGroupName(),getReqChain(req),req.getRequestType());
			urlMetrics.modifyDestParametersBeforeSecurityFilter(destinationVsSummary);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding to time map."
					+ "On calls before SF:", e);
		}
	}

	private static ServerMetrics addInTimeMapAndQueue(long endTime) {
		Long timeWindow = DateUtil.getRoundOffMinute(endTime);
		ServerMetrics oldServerMetrics = timeMap.get(timeWindow);
		if (oldServerMetrics == null) {
			ServerMetrics newServerMetrics = new ServerMetrics();
			// putIfAbsent lets only one racing thread install the bucket, so each bucket is queued
			// once; the threads that lose the race use the winner's object.
			oldServerMetrics = timeMap.putIfAbsent(timeWindow,newServerMetrics);
			if (oldServerMetrics == null) {
				oldServerMetrics = newServerMetrics;
				oldServerMetrics.setDelayTime(timeWindow);
				queue.offer(oldServerMetrics);
			}
		}
		return oldServerMetrics;
	}

	public static ServerMetrics getExpiredObject() throws Exception {
		// Blocks until some bucket's delay has expired.
		ServerMetrics serverMetrics = queue.take();
		// Once the bucket is removed, a later event in the same minute creates and queues a fresh
		// bucket for that window.
		timeMap.remove(serverMetrics.getTimeWindow());
		return serverMetrics;
	}
}
