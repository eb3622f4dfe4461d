package com.bridabex.subway.utility;

/**
 * Callback that receives a string value.
 */
public interface StringCallback {
	public void accept(String result);
}
