package com.bridabex.subway.settings;

import android.os.Bundle;
import android.view.View;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.service.Localizer;

/*
 * SettingsCopyrightMessagesActivity.java
 * Displays the Copyright Messages.
 */
public class SettingsCopyrightMessagesActivity extends SubwayActivity
{
	// Interfaces.
	TabGroupActivity tabGroup = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_about_copyright_view);
		Localizer.getInstance().translateActivity(this);
		// The cast requires the parent to be a TabGroupActivity.
		tabGroup = (TabGroupActivity) getParent();
	}

	// User has finished reading.  Close this activity and return to About page.
	public void onDoneClick(View view)
	{
		// This returns to the About page.
		finish();
	}
}
