/*
 * Groups a MultiLevelSICManager session, fixed at construction, with mutable fields for request,
 * response, order, store, status, flags, time and discount.
 */
package com.bridabex.subway.service;

import java.util.Date;

import org.json.JSONObject;

final class SubmitState {
	final MultiLevelSICManager session;

	SubmitState(MultiLevelSICManager session) {
		this.session = session;
	}

	String requestToken; 
	String responseMessage;
	JSONObject responseJson;
	String orderKey;
	String storeKey;
	String orderStatus;
	String orderFlags;
	Date submittedAt;
	boolean discountReceived;
}
