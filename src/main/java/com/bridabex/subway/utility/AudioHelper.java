package com.bridabex.subway.utility;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.AudioCacheManager;
import com.bridabex.subway.service.EntityService;
import com.bridabex.subway.service.FeatureFlags;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays short clips grouped by key. Each key rotates through its own shuffled list, and only one
 * MediaPlayer exists at a time.
 */
public final class AudioHelper 
{   
	/**
	 * the singleton instance 
	 */	
	private static AudioHelper instance;
	/**
	 * Next play position per key. The entry stays absent until the key's list has been shuffled.
	 */
	private Map<String, Integer> rotationIndex = new HashMap<String, Integer>();

	/**
	 * map of audio keys to their resource names
	 */
	public JSONObject audioMap;	
	
	/**
	 * Gets the single instance of AudioHelper.
	 * 
	 * @return single instance of AudioHelper
	 */
	public static AudioHelper getInstance()
	{
		if (instance == null) 
		{
			instance = new AudioHelper();
		}
		return instance;
	}
	
	/**
	 * AudioHelper constructor.
	 */
	private AudioHelper() 
	{
	}
	
	/**
	 * Loads the map only once; later calls reuse it. If the resource is missing or does not parse
	 * to an object, the built-in list below is used. Needs a current store.
	 */
	public final boolean loadAudioMap()
	{
		// load the audio map from the resources table if it is null
		if (audioMap == null)
		{
			FeatureFlags.getInstance();
			StoreEntity currentStore = SessionManager.getCurrentStore();
			EntityService.getInstance();
            String map = EntityService.getResourceValue("AUDIO_FILES", currentStore.storeItemCollectionEntity);  
            // A null value becomes "" before parsing. Any result other than an object falls
            // through to the default list.
            if (map == null) map = "";
            JSONObject o = JsonHelper.parseObject(map);  
            
            if (o != null)
            {
            	audioMap = o;
            }
            else
            {
            	// set it to this default list if we can't get it from the resource table
            	audioMap = JsonHelper.parseObject("{"
            			+ "\"avocado\" :[\"Avocado Dana 2\",\"Avocado Kelby 1\",\"Avocado Kelby 2\",\"Avocado Mira 2\",\"Avocado Owen 1\",\"Avacado Kelby 2-2\", \"Avacado Mira 1\",\"Avocado 1-1 Nora\",\"Avocado 1-1 Tess\",\"Avocado 2-1 Tess\", \"Avocado 2-1Finn\",\"Avocado 2-2 Reid\"],"
            			+ "\"bacon\" :[\"Bacon 1-1 Nora\",\"Bacon 1-1 Tess\", \"Bacon 2-2 Nora\",\"Bacon 2-2 Reid\",\"Bacon 3-1 Reid\",\"Bacon 4-1 Tess\", \"Bacon 4-2 Lane\"],"
            			+ "\"cookies\":[\"Cookies Dana 3-2\",\"Cookies Kelbie 1-2\", \"Cookies Kelbie 2-2\",\"Cookies Kelbie 3-2\",\"Cookies Lane 2\",\"Cookies Owen 1\", \"Cookies Owen 3-2\"],"
            			+ "\"goodbye\" :[\"Goodbye Kelbie 1\",\"Goodbye Kelbie 2\", \"Goodbye Kelbie 3-2\",\"Goodbye Lane 1-2\",\"Goodbye Lane 3\",\"Goodbye Mira 2\", \"Goodbye Mira 3\",\"Goodbye Owen 3\",\"Goodbye Reid 1-2\"], "
            			+ "\"greeting\" :[\"Dana 1-2\",\"Dana 2-1\",\"Dana 3-1\",\"Dana 4-2\", \"Dana 5-2\",\"Dana 6-1\",\"Kelby 1-1\",\"Kelby 2-2\",\"Kelby 3-2\", \"Kelby 4-2\",\"Kelby 5-1\",\"Kelby 6-2\",\"Lane 1-1\",\"Lane 2-2\",\"Lane 3-1\", \"Lane 4-1\",\"Lane 5-2\",\"Lane 6-2\",\"MIRA 2-1\",\"MIRA 3-2\",\"MIRA 4-2\", \"MIRA 5-2\",\"MIRA 6-2\",\"Mira1-2\",\"Owen 1-2\",\"Owen 2-1\",\"Owen 3-2\", \"Owen 4-2\",\"Owen 5-2\",\"Owen 6-2\",\"Reid 1-1\",\"Reid 2-1\",\"Reid 3-1\", \"Reid 4-2\",\"Reid 5-2\",\"Reid 6-1\"],"
            			+ "\"meal\":[\"Cookies Kelbie 2-2\", \"Cookies Reid 2\",\"Meal Upsell Kelbie 1\",\"Meal Upsell Kelbie 2\", \"Meal Upsell Lane 2-2\",\"Upsell 1-1 Nora\",\"Upsell 1-2 Tess\"], "
            			+ "\"salad\":[\"Salad Kelbie 1-2\",\"Salad Kelbie 2\",\"Salad Owen 1\",\"Salad Reid 2-2\"]"
            			+ "}");
            }
		}
		return audioMap != null;
	}
	
	/**
	 * Returns the next clip name for the key, or null when the map or the key's list is missing or
	 * empty. On the first request for a key, the list is shuffled in place once and play starts at
	 * 0. Later calls walk that same order, so every clip plays once before any repeats.
	 */
	private String nextAudioResourceName(String key)
    {
		Logger.logVerbose("nextAudioResourceNameForKey: %s", key);
        if(!loadAudioMap()) return null;
        JSONArray array = audioMap.optJSONArray(key);
        if(array == null || array.length() == 0) return null;
        Integer position = rotationIndex.get(key);
        if(position == null)
        {
        	try 
			{
				
				// Knuth shuffle so we always get the set of audio resources to equal coverage before repeating any of them
	            Random rnd = new Random();
	            // i runs from the last index down to 1, and the swap partner is drawn from 0..i.
	            for (int i = array.length() - 1; i > 0; i--)
	            {
	              int index = rnd.nextInt(i + 1);
	              // Simple swap
	              Object temp = array.opt(index);
	              array.put(index,  array.opt(i));
	              array.put(i, temp);
	            }
	            audioMap.put(key, array);
			} 
        	catch (JSONException e) 
        	{
        		// After this error the list may be only partly shuffled; the rotation still starts
        		// at 0.
        		Logger.logError("JSONException by calling nextAudioResourceNameForKey.");
			}
            position = 0;
        	rotationIndex.put(key,  position);
        }
        
        int index = position;
        // Wraps to the start: with 4 clips the positions go 0, 1, 2, 3, 0.
        if(index >= array.length()) index = 0;    
        String name = array.optString(index);
        // The stored position may equal the length; the next call wraps it.
        position = index + 1;
        rotationIndex.put(key, position);    

        return name;
    }
	
	/**
	 * Calls the AudioHelper to play the next audio resource registered to the key.
	 * @param key The key for which to play an audio resource.
	 * @return Bool indicating if an audio resource was found and playback was started.
	 */
	public final boolean playForKey(String key)    
	{
		// retries allows for playback attempts to continue if one of the recordings is missing to allow other recordings to play
		return playWithRetries(key, null, 3);
	}
	
	/**
	 * Package-visible so the listener classes can clear the player and reset sourceReady.
	 */
	MediaPlayer player = null;    
	boolean sourceReady = false;
	/**
	 * The position recorded at the first attempt is passed to each retry. Retries stop when the
	 * budget runs out or the rotation comes back to that position. With 3 retries there are at
	 * most 4 attempts.
	 */
	private boolean playWithRetries(String key, Integer position, int retries)
    {
		Logger.logWarn("playNextAudioResourceNameForKey %s", key);
		if(position == null)
		{
			position = rotationIndex.get(key);
		}
	
        if(!loadAudioMap()) return false;
        JSONArray array = audioMap.optJSONArray(key);
        // Normalised the same way nextAudioResourceName wraps, so it can be compared with the
        // stored rotation position.
        if(position == null || position.intValue() >= array.length()) position = 0;
        
        String name = nextAudioResourceName(key);
        if(name == null) return false;
        
        // look up the audio source for the resource name
        Object file = AudioCacheManager.getInstance().getAudioFile(name);
        // The cache may return an AssetFileDescriptor or a File. The method returns true whenever
        // an object was found, even if no data source could be set.
        if(file != null)
        {
            Logger.logVerbose("AudioHelper: before init audio player");
        	this.sourceReady = false;
        	// A clip still playing is stopped and released first, so two clips never overlap.
        	if (player != null)
        	{
        		player.stop();
        		player.release();
        		player = null;
        	}
        	
            if (player == null)
            {
		        player = new MediaPlayer();

		        player.setOnErrorListener(new AudioErrorListener(this));
			    player.setOnCompletionListener(new AudioCompletionListener(this));
			    player.setOnPreparedListener(new AudioPreparedListener(this));
	            if(file instanceof AssetFileDescriptor)
	            {
	            	AssetFileDescriptor afd = (AssetFileDescriptor)file;
					try 
				    {
			            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			            // The descriptor is closed below, whether or not the player accepted it.
			            this.sourceReady = true;
			        } 
				    catch (IllegalArgumentException e) 
				    {
			        	Logger.logError("Error in calling playAudio: IllegalArgumentException");    	
					} 
				    catch (IllegalStateException e) 
					{
			        	Logger.logError("Error in calling playAudio: IllegalStateException");    
					} 
					catch (IOException e) 
					{
			        	Logger.logError("Error in calling playAudio: IOException");   
					}
					finally
					{
						try
						{
							afd.close();
						}
						catch (IOException e)
						{
							Logger.logError("Error in calling playAudio: IOException");
						}
					}
	            }
	            else if(file instanceof File)
	            {
	            	File audioFile = (File)file;
					try 
				    {
		            	Logger.logInfo("Trying cached file: %s", audioFile.getAbsolutePath());
			            player.setDataSource(audioFile.getAbsolutePath());
			            this.sourceReady = true;
			        } 
				    catch (IllegalArgumentException e) 
				    {
			        	Logger.logError("Error in calling playAudio with FileInputStream: IllegalArgumentException");    	
					} 
				    catch (IllegalStateException e) 
					{
			        	Logger.logError("Error in calling playAudio with FileInputStream: IllegalStateException");    
					} 
					catch (IOException e) 
					{
			        	Logger.logError("Error in calling playAudio with FileInputStream: IOException");   
					}
	            }
				// prepareAsync returns at once; AudioPreparedListener starts playback.
				if(this.sourceReady) player.prepareAsync(); //continue only after "prepared" event fires
            }
        }
        else
        {
        	// try to play the next recording while retries remain
        	if(retries > 0 && rotationIndex.get(key).intValue() != position.intValue())
        	{
        		return playWithRetries(key, position, retries -1); 
        	}
        	else
        	{
        		return false;
        	}
        }
        return true;
    }
	
	/**
	 * Stops and releases the current player; does nothing when none exists.
	 */
	public final void stopPlayback()
	{
		if (player != null)
		{
			player.stop();
			player.release();
			player = null;
		}
	}
}
