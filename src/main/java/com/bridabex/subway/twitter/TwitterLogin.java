package com.bridabex.subway.twitter;

import android.app.Activity;
import android.os.Bundle;

import com.bridabex.subway.utility.Logger;

/**
 * Stand-in for the Twitter sign-in screen; the service can't be had here. It marks the user as
 * signed in for TweetComposer and closes at once.
 */
public class TwitterLogin extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TweetComposer.signedIn = true;
		Logger.logInfo("TwitterLogin stand-in: signed in");
		finish();
	}
}
