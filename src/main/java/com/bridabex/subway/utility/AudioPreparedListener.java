/*
 * Starts playback once the player reports it is prepared, finishing the setup the helper began
 * with prepareAsync.
 */
package com.bridabex.subway.utility;

import android.media.MediaPlayer;

final class AudioPreparedListener implements MediaPlayer.OnPreparedListener
{
	final AudioHelper parent;
	
	AudioPreparedListener(AudioHelper parent)
	{
		this.parent = parent;
	}
    @Override
	public final void onPrepared(MediaPlayer mp) 
    {
    	Logger.logVerbose("Audio player prepared. Playing sound.");
    	mp.start();    
    }
}
