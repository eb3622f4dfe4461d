/*
 * Logs a player error and clears the helper's ready flag; returning false tells MediaPlayer the
 * error was not handled, so its completion listener is called next.
 */
package com.bridabex.subway.utility;

import android.media.MediaPlayer;

final class AudioErrorListener implements MediaPlayer.OnErrorListener
{
	final AudioHelper parent;
	
	AudioErrorListener(AudioHelper parent)
	{
		this.parent = parent;
	}
    @Override
	public final boolean onError(MediaPlayer mp, int what, int extra) 
    {
    	Logger.logError("MediaPlayer.onError %s, %d, %d", mp.toString(), what, extra);
    	this.parent.sourceReady = false;
		return false;   
    }
}
