/*
 * One parameter's sample, which TimeSeries.max keys by component, name, type and instance.
 */
package com.zoho.instrument;

public class ParamVO {

	final String component, name, type, instance;

	/**
	 * TimeSeries.max rounds this down to its minute.
	 */
	long time;

	double value;

	ParamVO(String component, String name, String type, String instance, long time, double value) {
		this.component = component;
		this.name = name;
		this.type = type;
		this.instance = instance;
		this.time = time;
		this.value = value;
	}
}
