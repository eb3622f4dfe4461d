package com.bridabex.subway.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.settings.SettingsStore;
import com.bridabex.subway.utility.LocalizedStrings;
import com.bridabex.subway.utility.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Lazily created singleton over the "AudioCache" folder in the app cache directory. Bundled sounds
 * take priority over downloaded ones.
 */
public final class AudioCacheManager {

	private static AudioCacheManager instance;

	/**
	 * Flag used to tell the prefetch thread to stop before its next item.
	 */
	boolean cancelled = false;
	
	private Context context = SubwayApplication.getAppContext();
	
	File cacheDir;
	
	private AudioCacheManager() { 
		
		cacheDir = new File(context.getCacheDir(),  "AudioCache");
		if (!cacheDir.exists()) {
			cacheDir.mkdir();
		}
	}
	
	public static AudioCacheManager getInstance() {
		if (instance == null) { 
			instance = new AudioCacheManager();
		}
		return instance;
	}
	
	/**
	 * Delete all the files in the cache directory.
	 */
	public void clearCache() { 
		Utilities.deleteFiles(cacheDir);
	}
	
	/**
	 * Set the "cancelled" flag to true which will cause the prefetch thread
	 * to stop before its next item. A download already in progress is
	 * finished first.
	 */
	public void cancelPrefetch() { 
		cancelled = true;
	}

	/**
	 * Downloads, on a background thread, each listed sound (name without ".mp3") that is not
	 * cached yet. The list is copied, so the caller may change it afterwards.
	 */
	public void cachePhrases(List<String> phrases) {
		cancelled = false;
		new PrefetchThread(this, new ArrayList<String>(phrases)).start();
	}
	
	/**
	 * Returns an AssetFileDescriptor for a bundled sound, a File for a cached download, or null
	 * when neither exists, so callers must check the type. The name is passed without ".mp3",
	 * which is appended here.
	 */
	public Object getAudioFile(String documentName) {
		Logger.logInfo("localAudioFile %s", documentName);
		AssetFileDescriptor localFd = LocalizedStrings
				.openResource("resource/sounds/" + documentName + ".mp3");
		if (localFd != null) {
			return localFd;
		}

		File file = findCachedFile(documentName + ".mp3");
		if (file != null) {
			return file;
		}
		return null;
	}
	
	/**
	 * Check to see if a specific file exists in the cache
	 * directory. 
	 * 
	 * @param fileName - The String representation of the file being 
	 * sought in the cache.
	 * @return File - The cached file.
	 */
	File findCachedFile(String fileName) {
		
		// Find out how many files are in the directory
		File[] files = cacheDir.listFiles();
		
		// listFiles gives null when the folder is missing or unreadable, and that is treated like
		// an empty cache.
		if (files != null) {
			if (files.length > 0) {
				
				// Iterate through the files
				for (File file : files) {

					// The whole name must match exactly, case and extension included.
					if (file.getName().equals(fileName)) {
						return file;
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Get the size of the cache file directory
	 * @return size of the file directory, 0 if unknown
	 */
	public Long getCacheSize() { 
		// A size that cannot be determined is reported as 0.
		Long cacheSize = Utilities.getDirectorySize(cacheDir);
		if (cacheSize == null) { 
			cacheSize = 0L;
		}
		return cacheSize;
	}

	/**
	 * Downloads the named audio file from the server's audio folder and
	 * stores it in the cache directory.
	 */
	void prefetchMedia(String resourceId) {
		Logger.logWarn("Prefetching media: %s", resourceId);
		
		// Only spaces are escaped, so "Cold Cut" is fetched from "<server
		// url>/Audios/Cold%20Cut.mp3".
		String url = String.format("%s/%s.mp3", SettingsStore.getInstance().getServerUrl().concat("/Audios"), resourceId.replace(" ", "%20"));
		HttpResponse response = null;
        if (url != null) {
			UriHttpClient httpClient = new UriHttpClient(SubwayApplication.getAppContext(), url);
			RestServiceClient.configureClient(httpClient);
			HttpGet getRequest =new HttpGet(url);
			try {
				response = httpClient.execute(getRequest);
			} catch (ClientProtocolException e) {
				Logger.logError("prefetchMedia: ClientProtocolException");
			} catch (IOException e) {
				Logger.logError("prefetchMedia: IOException");
			} catch (IllegalStateException e) {
				Logger.logError("prefetchMedia: IllegalStateException");
			} 
		}

		// Any status below 300 counts as success. Failures are only logged and leave no file, so
		// the item is fetched again on the next prefetch.
		if ((response != null) && (response.getStatusLine().getStatusCode() < 300)) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The file is saved under the unescaped id so that findCachedFile(id + ".mp3")
				// finds it.
				File file = new File(cacheDir, String.format("%s.mp3", resourceId));
				File partFile = new File(cacheDir, String.format("%s.mp3.part", resourceId));
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(partFile);
					entity.writeTo(fos);
					fos.close();
					fos = null;
					if (!partFile.renameTo(file)) {
						partFile.delete();
					}
				} catch (FileNotFoundException e) {
					Logger.logError("prefetchMedia: FileNotFoundException");
				} catch (IOException e) {
					Logger.logError("prefetchMedia: IOException");
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							Logger.logError("prefetchMedia: IOException");
						}
						partFile.delete();
					}
				}
			}
		}
	}
}
