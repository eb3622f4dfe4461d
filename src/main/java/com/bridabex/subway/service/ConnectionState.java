package com.bridabex.subway.service;

/**
 * Results of StoreService.getApiVersion, the update check of the current store's menu data.
 */
public final class ConnectionState {
	/** No current store, or it has no item collection to check. */
	public static final int UNAVAILABLE = -1;
	/** Neither the configuration nor the store data is due for a check. */
	public static final int UP_TO_DATE = 0;
	/** The update requests were started; their results arrive later. */
	public static final int UPDATING = 1;
	/** A check is due but the server cannot be reached. */
	public static final int OFFLINE = 2;
}
