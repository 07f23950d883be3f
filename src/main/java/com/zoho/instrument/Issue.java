/*
 * An issue key of call id and issue type, compared by value so each pair holds a single value in a
 * request's issue map.
 */
package com.zoho.instrument;

public class Issue {

	final int callId;

	final short issueType;

	Issue(int callId, short issueType) {
		this.callId = callId;
		this.issueType = issueType;
	}

	public boolean equals(Object obj) {
		return obj instanceof Issue && ((Issue)obj).callId == callId && ((Issue)obj).issueType == issueType;
	}

	public int hashCode() {
		return callId * 31 + issueType;
	}
}
