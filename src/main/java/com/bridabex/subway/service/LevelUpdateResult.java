package com.bridabex.subway.service;

/**
 * Counts of one SICLevels reply: levels that took new data, and levels the server reported as
 * errors.
 */
final class LevelUpdateResult {
	final MultiLevelSICManager session;

	LevelUpdateResult(MultiLevelSICManager session) {
		this.session = session;
	}

	int errorCount;
	int updatedCount;
}
