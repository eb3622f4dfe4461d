/*
 * Title and subtitle for a settings row; layout starts null.
 */
package com.bridabex.subway.settings;

import android.widget.RelativeLayout;

public final class SettingsItem {
	public String title;
	public String subtitle;
	public RelativeLayout layout;

	public SettingsItem(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}
}
