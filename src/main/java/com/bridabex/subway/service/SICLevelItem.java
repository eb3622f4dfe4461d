package com.bridabex.subway.service;

import java.util.Date;

import org.json.JSONObject;

/**
 * One level of a multi-level item collection while it is fetched, updated and merged. data is
 * the stored JSON text, json the parsed form when the level was just loaded or updated.
 */
final class SICLevelItem {
	final MultiLevelSICManager session;

	SICLevelItem(MultiLevelSICManager session) {
		this.session = session;
	}

	String key;
	String name;
	Date modificationTime;
	JSONObject json;
	String data;
	boolean useJson;
	/** The server's reply status for this level: "all", "update", "noChange" or "error". */
	String status = "";
	String errorCode;
	String errorMessage;

	/**
	 * Called whenever json is set: a level with parsed JSON is saved from it.
	 */
	static void updateDerivedFields(SICLevelItem item) {
		item.useJson = (item.json != null);
	}
}
