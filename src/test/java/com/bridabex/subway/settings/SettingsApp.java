package com.bridabex.subway.settings;

import android.view.View;
import android.widget.CheckBox;
import com.bridabex.subway.R;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;

/** Test support for the Settings tab's jobs: the app started on its Settings tab, the More screen's check boxes. */
final class SettingsApp {
	private SettingsApp() {
	}

	/** Starts the app from its launcher (first run, English) and opens tab 4, Settings. */
	static AppDriver start() throws Exception {
		AppDriver app = TestApp.start();
		TestApp.untilTabBar(app);
		app.tab(4);
		return app;
	}

	/** The check box of the More screen's row with this title. */
	static CheckBox box(AppDriver app, String title) {
		return (CheckBox) ((View) app.find(title).getParent()).findViewById(R.id.cbSettingsListViewRowCheck);
	}

	/** Taps the check box of the More screen's row with this title. */
	static void tick(AppDriver app, String title) {
		box(app, title).performClick();
		app.settle();
	}
}
