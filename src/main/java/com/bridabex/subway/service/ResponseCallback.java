package com.bridabex.subway.service;

/**
 * Receives either a response or an error. A null error means the request succeeded. A callback
 * handed to a task that reports no result is told through onComplete when the task is done.
 */
public abstract class ResponseCallback {
	public void onResult(Object aResponse, Object aError) {
	}

	public void onComplete() {
	}
}
