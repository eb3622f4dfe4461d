package com.bridabex.subway.twitter;

import android.os.Bundle;
import android.widget.TextView;

import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.service.Localizer;

/**
 * Stand-in for the "Follow Us on Twitter" screen of the Settings tab; the service can't be had
 * here, so it only shows a line of text. Back closes it as usual.
 */
public class TwitterActivity extends SubwayActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(Localizer.translate("Follow Us on Twitter", "Follow Us on Twitter"));
		setContentView(text);
	}
}
