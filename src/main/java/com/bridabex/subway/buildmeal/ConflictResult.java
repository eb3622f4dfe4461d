/*
 * Three possible outcomes of an order conflict, writable through Java serialization.
 */
package com.bridabex.subway.buildmeal;

import java.io.Serializable;

public enum ConflictResult implements Serializable {
	OrderConflictResultNone, OrderConflictResultCancelled, OrderConflictResultAccepted
}
