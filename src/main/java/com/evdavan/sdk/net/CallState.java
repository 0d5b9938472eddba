/*
 * Abstract holder for a string payload plus a RequestTasks.TaskMarker and a
 * RequestTasks.BaseCallback; it adds no behavior beyond plain getters and setters, and each field
 * is null until set.
 */
package com.evdavan.sdk.net;

public abstract class CallState {
	private String payload;
	private RequestTasks.TaskMarker response;
	private RequestTasks.BaseCallback error;

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public RequestTasks.TaskMarker getResponse() {
		return response;
	}

	public void setResponse(RequestTasks.TaskMarker response) {
		this.response = response;
	}

	public RequestTasks.BaseCallback getError() {
		return error;
	}

	public void setError(RequestTasks.BaseCallback error) {
		this.error = error;
	}

}
