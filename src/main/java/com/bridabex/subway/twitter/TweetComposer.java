package com.bridabex.subway.twitter;

import android.app.Activity;
import android.os.Handler;

import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.OrderEntity;
import com.bridabex.subway.ordering.SessionManager;
import com.bridabex.subway.service.Localizer;
import com.bridabex.subway.utility.Logger;

/**
 * Stand-in for posting to Twitter, a sign-in/posting service that can't be had here. It composes
 * the tweet for the order just submitted and shows it instead of posting it. Before TwitterLogin
 * has run it sends what 1 to the handler, which starts TwitterLogin.
 */
public class TweetComposer {

	static boolean signedIn = false;

	public void sendTweet(Activity parent, Handler handler) {
		if (!signedIn) {
			handler.sendEmptyMessage(1);
			return;
		}

		OrderEntity order = SessionManager.getLatestOrder();
		String storeName = (order != null && order.store != null) ? order.store.name : "";
		String text = String.format(Localizer.translate("I just placed my order at %s from my phone.", "I just placed my order at %s from my phone."), storeName);
		Logger.logInfo("TweetComposer stand-in, not posted: %s", text);
		Utilities.getInstance().showAlertMessage(parent, Localizer.translate("Twitter", "Twitter"), text);
	}
}
