/*
 * When a clip ends, stops and releases the player, then clears the helper's reference and ready
 * flag so later calls don't touch the released player.
 */
package com.bridabex.subway.utility;

import android.media.MediaPlayer;

final class AudioCompletionListener implements MediaPlayer.OnCompletionListener
{
	final AudioHelper parent;
	
	AudioCompletionListener(AudioHelper parent)
	{
		this.parent = parent;
	}
    @Override
	public final void onCompletion(MediaPlayer mp) 
    {
    	// clean up when the clip is finished playing
    	mp.stop();
    	mp.release();
    	this.parent.player = null;
   		parent.sourceReady = false;
    }
}
