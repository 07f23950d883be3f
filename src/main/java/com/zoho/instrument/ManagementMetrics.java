/*
 * Samples Tomcat connector thread pools on a timer and raises an event when a pool stays busy. The
 * static block runs once and keeps the Catalina ThreadPool MBeans that expose port, current busy
 * threads and max threads. Each run records, per port, the busy count and busy percentage as
 * time-series maxima. It also tracks how many consecutive runs each pool spent above the
 * threshold, and writes a dump of in-flight requests when an event is created.
 */
package com.zoho.instrument;

import com.zoho.instrument.event.Event;
import com.zoho.instrument.event.EventHandler;
import com.zoho.instrument.memorymapping.MemoryMapDS;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ManagementMetrics extends TimerTask {
	
	private static Logger logger = Logger.getLogger(ManagementMetrics.class.getName());
	
	/**
	 * Configured busy percentage, where a configured 0 means 90 is used.
	 */
	private static Integer threshold = Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES).intValue() == 0 ?
			 90 : Configuration.getFromConstantMap(Configuration.Constants.TOMCAT_THREADS_USED_THRES).intValue();
	
	/**
	 * For each pool, the number of consecutive runs whose busy percentage exceeded threshold; any
	 * run at or below it resets the count to 0.
	 */
	private static Map<ObjectName,Integer> objectMap = new HashMap<ObjectName,Integer>();
	
	private static boolean issuePrinted = false;
	
	static {
		// Matches only names that hold just the type and name keys, since a comma after the name
		// value fails the pattern.
		Pattern pattern = Pattern.compile("Catalina:type=ThreadPool,name=[^,]*");
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			Set<ObjectName> set = server.queryNames(new ObjectName("Catalina:type=ThreadPool,*"),null);
			for(ObjectName name : set) {
				if(pattern.matcher(name.toString()).matches()) {
					try {
						// only thread pools exposing all needed attributes are tracked
						server.getAttribute(name,"port");
						server.getAttribute(name,"currentThreadsBusy");
						server.getAttribute(name,"maxThreads");
						logger.info("Tomcat ThreadPool Matched Pattern:"+name);
						objectMap.put(name,0);
					}catch(Exception e) {
						logger.info("Skipping objectName:"+name+",Exception:"+e);
					}
				}
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE,"Exception while initializing Management metrics",e);
		}
	}
	public void run()
	{
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			for(ObjectName name :objectMap.keySet()) {
				Integer port = (Integer)server.getAttribute(name,"port");
				Integer bioThreadBusy = (Integer)server.getAttribute(name,"currentThreadsBusy");
				Integer maxThreads = (Integer)server.getAttribute(name,"maxThreads");
				ParamVO vo = new ParamVO("Jvm-Parameters","Tomcat Busy Threads:"+port,"jvm","instance",System.currentTimeMillis(),bioThreadBusy);
				TimeSeries.max(vo,MetricHolder.MetricHolderType.PACKETLOSS);
				// The percentage is busy threads divided by one hundredth of max threads: 190 busy
				// out of 200 max gives denom 2.0 and 95.0 percent. A max of 0 yields 0 instead of
				// dividing.
				double denom =  maxThreads/100.0;
				double percent = (denom == 0D ? 0D : bioThreadBusy/denom);
				ParamVO percentVo = new ParamVO("Jvm-Parameters","Tomcat Busy Threads Percentage:"+port,"jvm","instance",System.currentTimeMillis(),percent);
				TimeSeries.max(percentVo,MetricHolder.MetricHolderType.PACKETLOSS);
				Integer count = objectMap.get(name);
				if(percent > threshold)
				{
					// The count is checked before it is incremented, so the first three runs above
					// threshold only count up. The fourth consecutive run (count 3) and every run
					// after it try to add an event.
					if(count >= 3)
					{
						Long eventVal = Math.round(percent);
						Event event = Event.getEvent("TOMCAT_THREADS_EXHAUSTED","Connector Port:"+port+" [Tomcat Busy Threads Percentage:"+eventVal+"%,Threshold:"+threshold+"%]",""+port,"JVM_EVENT");
						event.setEventVal(eventVal);
						boolean eventCreated = EventHandler.add(event);
						if(eventCreated)
						{
							Long eventTime = event.getTime();
							// The dump is written only when EventHandler.add reports the event as
							// created, and the file name carries the process id and the event
							// time.
							RequestHolder.writeDataToFile("/tmp/mi_mm/"+MemoryMapDS.getPid()+"_"+eventTime+".MemMap");
							logger.info("Writing Tomcat Threads exhausted eventlog file:/tmp/mi_mm/"+MemoryMapDS.getPid()+"_"+eventTime+".MemMap complete");
						}
					}
					count++;
					objectMap.put(name,count);
				}
				else
				{
					objectMap.put(name,0);
				}
			}
		}catch(Exception ecp)
		{
			// A failure stops this run for the remaining pools, and only the first failure over
			// the life of the process is logged.
			if(!issuePrinted)
			{
				logger.log(Level.SEVERE,"Unable to get tomcat metrics",ecp);
				issuePrinted = true;
			}
		}
	}
}
