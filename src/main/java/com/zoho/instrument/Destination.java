/*
 * A host and port compared by value, so it can key the per-destination summaries. The host must
 * not be null, since equals and hashCode call methods on it.
 */
package com.zoho.instrument;

/**
 * A remote call's target.
 */
public class Destination {

	final String host;

	final int port;

	public Destination(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public boolean equals(Object obj) {
		return obj instanceof Destination && ((Destination)obj).host.equals(host) && ((Destination)obj).port == port;
	}

	public int hashCode() {
		return host.hashCode() * 31 + port;
	}
}
