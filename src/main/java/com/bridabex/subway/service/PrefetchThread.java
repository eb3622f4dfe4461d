package com.bridabex.subway.service;

import java.io.File;
import java.util.List;

/**
 * Downloads every listed sound not already cached, in list order. Items must be Strings holding
 * names without ".mp3".
 */
@SuppressWarnings({"rawtypes" })
final class PrefetchThread extends Thread {

	final AudioCacheManager audioCacheManager;
	final List items;
	
	/**
	 * Constructor(s) for the PrefetchThread class.
	 */
	PrefetchThread(AudioCacheManager audioCacheManager, List items) {
		this.audioCacheManager = audioCacheManager;
		this.items = items;
	}

	/**
	 * Look for the item's document in the cache directory, and if not there, pull
	 * it from the server and store it in the cache directory UNLESS the
	 * cancelled flag is set, in which case, return.
	 */
	@Override
	public void run() {
		int curItemIndex = 0;
		
		// The cancelled flag is read before each item, so a download already in progress still
		// finishes.
		while (!audioCacheManager.cancelled && curItemIndex < items.size()) {
			String item = (String)items.get(curItemIndex++);
			File file = audioCacheManager.findCachedFile(item + ".mp3");
			if (file == null) {
				audioCacheManager.prefetchMedia(item);
			}
		}

		super.run();
	}
}
