package com.bridabex.subway.service;

/**
 * Receives either a response or an error. A null error means the request succeeded.
 */
public abstract class ResponseCallback {
	public abstract void onResult(Object aResponse, Object aError);
}
