package com.bridabex.subway.buildmeal.catering;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.bridabex.subway.R;
import com.bridabex.subway.buildmeal.BuildSteps;
import com.bridabex.subway.host.AppDriver;
import com.bridabex.subway.host.TestApp;

/** Steps the catering tests share: the user's way to the platter list and through the item screens. */
final class CateringSteps {
	private CateringSteps() {
	}

	/** From the start, standing at the bundled store (San Diego), to the Catering menu's platter list. */
	static AppDriver openPlatterList() throws Exception {
		AppDriver app = TestApp.startAt(32.7111, -117.1603);
		app.tab(0);
		app.tap("Catering");
		return app;
	}

	/** Taps the variant button (R.id.btnMenu_Item__Size6 or __Size12) of the menu list row titled title. */
	static void pick(AppDriver app, String title, int button) {
		ListView list = (ListView) app.find("lvMenuItem");
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			app.settle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (title.equals(((TextView) row.findViewById(R.id.tvMenu_Item_Title)).getText().toString())) {
				row.findViewById(button).performClick();
				app.settle();
				return;
			}
		}
		throw new AssertionError("no row " + title + " on " + app.describe());
	}

	/** In the item table over the staging screen: builds a 6" sub on Italian bread and orders it into the platter. */
	static void addSub(AppDriver app, String sub) {
		pick(app, sub, R.id.btnMenu_Item__Size6);
		BuildSteps.food(app, "Italian Bread");
		app.tap("buildViewOrderBtn");
	}

	/** The staged rows' names as shown ("Turkey Breast (x4)", ...), one per row of the staging list. */
	static String staged(AppDriver app) {
		ListView list = (ListView) app.find("catering_staging_area_list");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			app.settle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (sb.length() > 0) sb.append(", ");
			sb.append(((TextView) row.findViewById(R.id.staging_area_table_cell_display_name_label)).getText());
		}
		list.setSelection(0);
		app.settle();
		return sb.toString();
	}

	/** The row of the staging list whose name starts with sub. */
	static View stagedRow(AppDriver app, String sub) {
		ListView list = (ListView) app.find("catering_staging_area_list");
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			app.settle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (((TextView) row.findViewById(R.id.staging_area_table_cell_display_name_label)).getText().toString().startsWith(sub)) return row;
		}
		throw new AssertionError("no staged " + sub);
	}

	/** The progress dots: how many show done (dot_done). */
	static int dotsDone(AppDriver app) {
		android.view.ViewGroup dots = (android.view.ViewGroup) app.find("progress_bar_dots_layout");
		int done = 0;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (org.robolectric.Shadows.shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.dot_done) done++;
		}
		return done;
	}
}
