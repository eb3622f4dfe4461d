/*
 * Mutable holder for one HTTP status code, used by identity as a map key.
 */
package com.bridabex.subway.service;

final class StatusHolder {
	public int statusCode = 0;
	public StatusHolder() { }
}
