/*
 * Looks up translated strings from .strings assets, with one cached instance per bundle folder
 * and, inside it, one table per file loaded on first use. A lookup falls back to the caller's
 * default, with a logged warning, when a key is absent. openResource separately opens a file from
 * the asset root.
 */
package com.bridabex.subway.utility;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.bridabex.subway.SubwayApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalizedStrings {

	private static String defaultTable = "Localizable";
	
	private String folder;
	private Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();

	private LocalizedStrings(String folder) {
		this.folder = folder;
	}

	//loading the .strings Files
	private static Map<String, String> loadMap(String folder) {
		AssetManager am = SubwayApplication.getAppContext().getAssets();
		// Matches lines of the form "Cancel" = "Annuler"; and captures the key and the value
		// between the outer quotes; other lines are skipped.
		Pattern keyValuePattern = Pattern.compile("\"(.*)\".*=.*\"(.*)\";");

		Map<String, String> result = new HashMap<String, String>();
		InputStream is; 
		try {
			is = am.open(folder);
			BufferedReader bis = new BufferedReader(new InputStreamReader(is));
			for (String line = bis.readLine(); line != null; line = bis
					.readLine()) {
				Matcher matcher = keyValuePattern.matcher(line);
				if (matcher.matches()) {
					String key = matcher.group(1);
					String value = matcher.group(2);
					if (key != null && value != null) {
						result.put(key, value);
					}
				}
			}
			is.close();
			bis.close();
		} catch (IOException e) {
			Logger.logError("Error calling BundleHelper.loadMap Method params: " + Arrays.asList(folder).toString(), e);
		}
		return result;
	}

	private static String unescapeNewlines(String string) {
		// Turns the two characters backslash and n into a CR LF pair, so Line1\nLine2 becomes two
		// lines.
		return string != null ? string.replace("\\n", "\r\n") : null;
	}

	//getString from the Hashmap
	public final String getString(String key, String defaultValue, String file) {
		if (file == null) {
			file = defaultTable;
		}
		Map<String, String> table = this.tables.get(file);
		if (table == null) {
			// A file that fails to load yields an empty map, which is cached too, so the file is
			// not read again and every key falls back to the default.
			table = loadMap("resource/" + this.folder + "/" + file + ".strings");
			this.tables.put(file, table);
		}
		if (table != null) {
			String result = table.get(key);
			if (result != null) {
				return unescapeNewlines(result);
			}
		}

		Logger.logWarn(
					"String not found in dictionary: %s, for key: %s", file, key);
		
		return unescapeNewlines(defaultValue);
	}

	private static Map<String, LocalizedStrings> instances = new HashMap<String, LocalizedStrings>();

	public static LocalizedStrings forBundle(String bundleName) {
		// Each bundle name gets one instance that is created once and reused, so its loaded tables
		// persist.
		LocalizedStrings result = instances.get(bundleName);
		if (result == null) {
			result = new LocalizedStrings(bundleName);
			instances.put(bundleName, result);
		}
		return result;
	}
	
	public static AssetFileDescriptor openResource(String path) {
		AssetManager am = SubwayApplication.getAppContext().getAssets();
		AssetFileDescriptor afd = null;

		try {
			// Only the names at the asset root are listed, so a path with folders never matches
			// and null is returned.
			List<String> list = Arrays.asList(am.list(""));

			if (list.contains(path)) {
				afd = am.openFd(path);
			}
		} catch (IOException e) {
			Logger.logError("Error in calling BundleHelper.openResource IOException with args: %s", path);
		}

		if (afd == null) {
			return null;
		}
		return afd;
	}
}
