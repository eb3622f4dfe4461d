/*
 * Pairs a MultiLevelSICManager session, fixed at construction, with two attempt counters.
 */
package com.bridabex.subway.service;

final class RetryState {

	final MultiLevelSICManager session;
	
	RetryState(MultiLevelSICManager session) {
		this.session = session;
	}

	int attemptCount; 
	int maxAttempts;
}
