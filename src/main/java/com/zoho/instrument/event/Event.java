/*
 * A named event with a message, key, type, optional value and its creation time in milliseconds.
 * getEvent fills in everything but the value.
 */
package com.zoho.instrument.event;

public class Event {

	String name, message, key, type;

	/**
	 * Stays null until setEventVal is called, and MarshallerV1 then omits VALUE.
	 */
	Long eventVal;

	long time;

	public static Event getEvent(String name, String message, String key, String type) {
		Event event = new Event();
		event.name = name;
		event.message = message;
		event.key = key;
		event.type = type;
		event.time = System.currentTimeMillis();
		return event;
	}

	public void setEventVal(Long eventVal) {
		this.eventVal = eventVal;
	}

	public Long getTime() {
		return time;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public Long getEventVal() {
		return eventVal;
	}
}
