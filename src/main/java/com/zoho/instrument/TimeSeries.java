package com.zoho.instrument;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each parameter's largest value of its minute. A value of a later minute sends the
 * finished minute on.
 */
public class TimeSeries {

	static Map<List<Object>, ParamVO> parameterVsValue = new HashMap<List<Object>, ParamVO>();

	static synchronized void max(ParamVO vo, MetricHolder.MetricHolderType type) {
		vo.time = DateUtil.getRoundOffMinute(vo.time);
		List<Object> key = Arrays.asList(type, vo.component, vo.name, vo.type, vo.instance);
		ParamVO current = parameterVsValue.get(key);
		if(current == null || vo.time > current.time) {
			if(current != null) {
				TimeSeriesDispatcher.getMetricHolder().addMetrics(current);
			}
			parameterVsValue.put(key, vo);
		} else if(vo.time == current.time && vo.value > current.value) {
			current.value = vo.value;
		}
	}
}
