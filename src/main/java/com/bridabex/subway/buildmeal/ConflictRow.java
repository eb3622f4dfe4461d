package com.bridabex.subway.buildmeal;

/**
 * One list entry, holding either a group title (header) or an item name.
 */
final class ConflictRow {
	final ConflictAdapter adapter;
	boolean isHeader;
	String text;

	private ConflictRow(ConflictAdapter conflictAdapter) {
		this.adapter = conflictAdapter;
	}

	// Package-level entry point to the private constructor.
	ConflictRow(ConflictAdapter conflictAdapter, byte ignored) {
		this(conflictAdapter);
	}
}
