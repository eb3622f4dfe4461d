package com.bridabex.subway.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bridabex.subway.utility.AudioHelper;

/**
 * Gathers unique phrase names from the audio map and hands them to AudioCacheManager.
 */
public final class ImageCacheManager {

	private static ImageCacheManager instance;

	public static ImageCacheManager getInstance() {
		if (instance == null)
			instance = new ImageCacheManager();

		return instance;
	}

    /**
     * The set rejects repeats and the list keeps first-seen order, e.g. "hi", "bye", "hi" gives
     * [hi, bye].
     */
    private Set<String> phrases = new HashSet<>();
	private List<String> phraseList = new ArrayList<>();

	private ImageCacheManager() {
	}

	/**
	 * Forgets the gathered phrases, so the next loadPhrases gathers them again from the audio map.
	 */
	public final void clear() {
		this.phrases.clear();
		this.phraseList.clear();
	}

	/**
	 * Null, empty and already-seen words are ignored.
	 */
	private void addPhrase(String word) {
		if (word != null && !word.equals("") && !this.phrases.contains(word)) {
            this.phrases.add(word);
			this.phraseList.add(word);
		}
	}

	/**
	 * Does nothing if the audio map fails to load. Neither collection is cleared, so repeat calls
	 * add only new words but pass the whole list again.
	 */
	public final void loadPhrases() {
		// load audio names from JSON audio map
		if (AudioHelper.getInstance().loadAudioMap()) {
			JSONObject audioMap = AudioHelper.getInstance().audioMap;
			JSONArray audioWordArray = audioMap.optJSONArray("greeting");
			for (int i = 0; i < audioWordArray.length(); i++)
				this.addPhrase(audioWordArray.optString(i));
			audioWordArray = audioMap.optJSONArray("meal");
			for (int i = 0; i < audioWordArray.length(); i++)
				this.addPhrase(audioWordArray.optString(i));
			audioWordArray = audioMap.optJSONArray("avocado");
			for (int i = 0; i < audioWordArray.length(); i++)
				this.addPhrase(audioWordArray.optString(i));
			audioWordArray = audioMap.optJSONArray("bacon");
			for (int i = 0; i < audioWordArray.length(); i++)
				this.addPhrase(audioWordArray.optString(i));
			audioWordArray = audioMap.optJSONArray("goodbye");
			for (int i = 0; i < audioWordArray.length(); i++)
				this.addPhrase(audioWordArray.optString(i));

			// cache phrases on a background thread
			AudioCacheManager.getInstance().cachePhrases(this.phraseList);
		}
	}

}
