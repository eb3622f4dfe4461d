/*
 * Pairs a state's key with its display name.
 */
package com.bridabex.subway.utility;

public final class StateItem {
	
	public String key;
	public String name;
	
	public StateItem(String key, String name) {
		this.key = key;
		this.name = name;
	}
	
}
